/*
 * Describes the plugin entries shown in the message long-press menu and their compact JSON form.
 * encode writes each entry as an object with "id", "n" and "t" keys, and decode reads that array
 * back. decode returns an empty list as soon as any part of the input breaks a limit, so one bad
 * stored item drops every entry rather than keeping a partial list.
 */
package io.github.rallavan.xhsmodule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PluginMenuRoutes {
    static final String PREF="script_message_menus_v1";
    /**
     * Slots run 0..11 for each plugin, and MAX_ENTRIES is 12*21 = 252 entries in total.
     */
    static final int PER_PLUGIN=12,MAX_ENTRIES=PER_PLUGIN*21;
    record Entry(String plugin,int slot,String title){}
    record Registration(Entry entry,String callback){}
    static boolean validTitle(String title){
        // Accepts 1 to 30 UTF-16 chars that are not all whitespace and contain no control
        // characters such as a newline.
        return title!=null&&!title.isBlank()&&title.length()<=30&&
                title.chars().noneMatch(Character::isISOControl);
    }
    static String encode(List<Entry> entries){
        JSONArray data=new JSONArray();
        try{
            for(Entry entry:entries)data.put(new JSONObject()
                    .put("id",entry.plugin()).put("n",entry.slot()).put("t",entry.title()));
            return data.toString();
        }catch(JSONException error){
            throw new IllegalStateException(error);
        }
    }
    static List<Entry> decode(String data){
        // Input longer than 65536 chars is rejected before parsing, as is a null value.
        if(data==null||data.length()>65536)return List.of();
        try{
            JSONArray array=new JSONArray(data);
            if(array.length()>MAX_ENTRIES)return List.of();
            ArrayList<Entry> entries=new ArrayList<>();
            for(int i=0;i<array.length();i++){
                JSONObject item=array.getJSONObject(i);
                String plugin=item.getString("id");
                int slot=item.getInt("n");
                String title=item.getString("t");
                if(plugin.isBlank()||plugin.length()>64||slot<0||slot>=PER_PLUGIN||!validTitle(title))
                    return List.of();
                entries.add(new Entry(plugin,slot,title));
            }
            return List.copyOf(entries);
        }catch(JSONException error){
            return List.of();
        }
    }
    private PluginMenuRoutes(){}
}
