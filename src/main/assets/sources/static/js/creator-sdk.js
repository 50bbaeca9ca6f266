// 页面 SDK（版本 1）：页面调用 App 接口 "Func" 的薄封装
window.CreatorSDK = {
    version: 1,
    open: function (url) { Func.GotoUrl(url, 1); },
    isNet: function () { return Func.IsNet(); }
};
