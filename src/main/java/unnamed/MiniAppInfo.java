/*
 * Serialisable record for a mini-app entry in the JCE tagged format. readFrom and writeTo use the
 * same tags, 0 to 7, in field order. code and type are read as required, and the other fields are
 * optional. writeTo leaves out the tags of null string and map fields.
 */
package unnamed;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.HashMap;
import java.util.Map;

public final class MiniAppInfo extends JceStruct
{

    /**
     * A template map: its single String-to-String entry tells the JCE reader which key and value
     * types to decode for tag 5.
     */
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
        // enabled starts as true, and the other fields start at zero or empty values, except
        // extras, which is null.
        enabled = true;
    }

    @Override
    public final void readFrom(JceInputStream input)
    {
        code = input.read(code, 0, true);
        type = input.read(type, 1, true);
        name = input.readString(2, false);
        path = input.readString(3, false);
        version = input.readString(4, false);
        // Reading from the shared template yields a new map of the same key and value types.
        extras = (Map)input.read(cache_extras, 5, false);
        remark = input.readString(6, false);
        enabled = input.read(enabled, 7, false);
    }

    @Override
    public final void writeTo(JceOutputStream output)
    {
        output.write(code, 0);
        output.write(type, 1);
        if(null != name)
        {
            output.write(name, 2);
        }
        if(null != path)
        {
            output.write(path, 3);
        }
        if(null != version)
        {
            output.write(version, 4);
        }
        if(null != extras)
        {
            output.write(extras, 5);
        }
        if(null != remark)
        {
            output.write(remark, 6);
        }
        // The primitive fields code, type and enabled are always written.
        output.write(enabled, 7);
    }

    static
    {
        cache_extras.put("", "");
    }
}
