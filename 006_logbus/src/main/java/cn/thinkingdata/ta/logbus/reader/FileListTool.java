/*
 * Validates a file of newline-delimited JSON records, one object per line, and returns a map
 * describing the first problem found. startCheck builds a fresh instance and calls dealType, which
 * reads the file line by line and checks each record in turn: its top-level keys against the sets
 * in FormatJson, then its #type, #time, identity keys and properties. It uses checkDateFormat for
 * #time and getPatternKey to pick the property-name pattern. Every check throws on failure, and
 * the inner catch turns the first throw into a single errorMap entry and ends the scan, so an
 * empty result means every line passed.
 */
package cn.thinkingdata.ta.logbus.reader;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileListTool {

    /**
     * Filled only by dealType; because startCheck creates a new instance per call, each returned
     * map describes that one file only.
     */
    private Map<String,Object> errorMap = new HashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(FileListTool.class);

    private static Pattern patternUser = Pattern.compile("^(#[a-z][a-z0-9_]{0,49})|([a-z][a-z0-9_]{0,50})$",
            Pattern.CASE_INSENSITIVE);

    private static Pattern patternTrack = Pattern.compile("^(#[a-z][a-z0-9_]{0,49})|([a-z][a-z0-9_]{0,50})$",
            Pattern.CASE_INSENSITIVE);

    /**
     * json格式check
     * @param fileName
     */
    private  Map<String,Object> dealType(String fileName) {
        BufferedReader br = null;
        try{
            String lineTxt = null;
            br = new BufferedReader(new FileReader(fileName));
            // Incremented before the line is checked, so it is 1-based and the reported row is the
            // failing line's position in the file.
            int countRow = 0;
            try{
                while ((lineTxt = br.readLine()) != null) {
                    countRow++;
                    JSONObject obj = JSONObject.parseObject(lineTxt);
                    final Set<String> keys = obj.keySet();
                    for (String key : keys) {
                        // Keys are lowercased before the lookup, so #Type or Properties pass, but
                        // any key outside the seven allowed names fails the whole line.
                        if (!FormatJson.eventDataJsonFormat.contains(key.toLowerCase())) {
                            throw new Exception("object不支持当前的key值(" + key + ")");
                        }
                    }
                    // #type picks the branch: the four user_* operations must not carry
                    // #event_name, track must carry it, and any other value is rejected.
                    String type = obj.getString("#type").toLowerCase();
                    if (FormatJson.typeUserTableOperate.contains(type)) {
                        if (obj.get("#event_name") != null) {
                            throw new Exception("user_*数据不支持key(#event_name)");
                        }
                    } else if ("track".equalsIgnoreCase(type)) {
                        if(obj.get("#event_name")==null){
                            throw new Exception("track数据必须包含key(#event_name)");
                        }
                    } else {
                        throw new Exception("object中包含了不支持的#type的值(" + type + ")");
                    }
                    // A missing #time is reported as "#time的值不存在", any other failure as a format error.
                    try{
                        // getDate is called only for its failure; the string form must then be 19
                        // characters (yyyy-MM-dd HH:mm:ss) or 23 (with .SSS) and must also parse
                        // with one of the two patterns.
                        obj.getDate("#time");
                        String time = obj.getString("#time");
                        if(time.length()!=19 && time.length()!=23){
                            throw new Exception("#time("+time+")的格式必须是:yyyy-MM-dd HH:mm:ss 或者：yyyy-MM-dd HH:mm:ss.SSS");
                        }
                        if(!checkDateFormat(time)){
                            throw new Exception("#time("+time+")的格式必须是:yyyy-MM-dd HH:mm:ss 或者：yyyy-MM-dd HH:mm:ss.SSS");
                        }

                    }catch (Exception e){
                        throw new Exception(obj.get("#time") == null ? "#time的值不存在"
                                : "#time(" + obj.getString("#time") + ")的格式必须是:yyyy-MM-dd HH:mm:ss 或者：yyyy-MM-dd HH:mm:ss.SSS");
                    }
                    // At least one identity key is required; both may be present.
                    if (!(keys.contains("#distinct_id") || keys.contains("#account_id"))) {
                        throw new Exception("#distinct_id和#account_id必须至少包含其中一个");
                    }
                    // A record without a properties object passes once the checks above succeed.
                    if (obj.getJSONObject("properties") == null) {
                        continue;
                    }

                    Pattern pattern = getPatternKey(type);
                    for(Map.Entry<String, Object> property : obj.getJSONObject("properties").entrySet()){
                        if(!pattern.matcher(property.getKey()).matches()){
                            throw new Exception("properties不支持该key值(" + property.getKey() + ")");
                        }else {
                            // Null property values skip the type checks, even for user_add.
                            if (property.getValue() == null) {
                                continue;
                            }
                            if("user_add".equals(type) && !(property.getValue() instanceof Number)){
                                throw new Exception("user_add事件只支持数字属性");
                            }
                            // Any other value type, such as a nested object or array, fails the
                            // line.
                            if (!(property.getValue() instanceof Number)
                                    && !(property.getValue() instanceof Date)
                                    && !(property.getValue() instanceof String)
                                    && !(property.getValue() instanceof Boolean)
                                    ) {
                                throw new Exception("属性值(" + property.getKey() + ")的字段类型只能是Number, String, Date, Boolean");
                            }
                        }
                    }
                }
            }catch(Exception e){
                // Records only the first failure: lineTxt still holds the offending line and the
                // loop has been left, so later lines are not checked.
                errorMap.put("错误:","错误行数:" + countRow + " 错误原因:" + e.getMessage() + " (原始数据:"+lineTxt+")");
            }
        }catch(Exception e){
            // Reached when the file cannot be opened; the message is the key and the path is the
            // value.
            errorMap.put("检查的文件路径不正确,请确认文件路径和文件是正确的",fileName);
        }finally {
            // br stays null if opening failed, so close runs only after a successful open.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    logger.error("Check_format with error.", e);
                }
            }
        }
        return errorMap;
    }

    /*
    * 时间格式校验
    * */
    private boolean checkDateFormat(String time){
        // Tries the millisecond pattern and the seconds-only pattern separately; the string is
        // accepted if either one parses it completely.
        boolean flagOne = true;
        boolean flagTwo = true;
        DateTimeFormatter formatterOne = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        DateTimeFormatter formatterTwo = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        try {
            @SuppressWarnings("unused")
            LocalDate localDateOne = LocalDate.parse(time, formatterOne);

        } catch (Exception ex) {
            flagOne = false;
        }
        try {
            @SuppressWarnings("unused")
            LocalDate localDateTwo = LocalDate.parse(time, formatterTwo);
        } catch (Exception ex) {
            flagTwo = false;
        }
        return flagOne || flagTwo;
    }

    /**
     * Track records use patternTrack; every other type, including the user_* operations, uses
     * patternUser.
     */
    private Pattern getPatternKey(String type){
        if("track".equals(type)){
            return patternTrack;
        }else{
            return patternUser;
        }
    }

    /**
     * A new instance per call keeps errorMap from carrying results over between files.
     */
    public static Map<String, Object> startCheck(String file){
        return new FileListTool().dealType(file);
    }


}
