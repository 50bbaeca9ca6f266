package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class MiniAppInfo extends ho2
{

    public static Map cache_extras = new HashMap();
    public long code;
    public byte type;
    public String name;
    public String path;
    public String version;
    public Map extras;
    public String remark;
    public boolean enabled;

    public MiniAppInfo()
    {
        code = 0L;
        type = 0;
        name = "";
        path = "";
        version = "";
        extras = null;
        remark = "";
        enabled = true;
    }

    @Override
    public final void b(zm2 input)
    {
        code = input.g(code, 0, true);
        type = input.a(type, 1, true);
        name = input.u(2, false);
        path = input.u(3, false);
        version = input.u(4, false);
        extras = (Map)input.h(cache_extras, 5, false);
        remark = input.u(6, false);
        enabled = input.s(7, false);
    }

    @Override
    public final void c(co2 output)
    {
        output.g(code, 0);
        output.b(type, 1);
        if(null != name)
        {
            output.i(name, 2);
        }
        if(null != path)
        {
            output.i(path, 3);
        }
        if(null != version)
        {
            output.i(version, 4);
        }
        if(null != extras)
        {
            output.k(extras, 5);
        }
        if(null != remark)
        {
            output.i(remark, 6);
        }
        output.n(enabled, 7);
    }

    static
    {
        cache_extras.put("", "");
    }
}
