/*
 * Small static helpers for reading typed values from a map, splitting comma lists, chunking lists,
 * picking the first non-null value and parsing integers leniently.
 */
package kd.imc.bds.common.utils;

import com.alibaba.fastjson.util.TypeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.compress.utils.Lists;

public class CommonUtils {
    public static <T> T getJsonValue(Map<String, Object> param, Class<T> clazz, String... fieldKeys) {
        return getJsonValue(param, clazz, false, fieldKeys);
    }


    /**
     * 按fieldKeys顺序取第一个转换后不为null的值，notBlank且为String类型时还要求非空白
     *
     * @param param
     * @param clazz
     * @param notBlank
     * @param fieldKeys
     * @param <T>
     * @return
     */
    public static <T> T getJsonValue(Map<String, Object> param, Class<T> clazz, boolean notBlank, String... fieldKeys) {
        for (String fieldKey : fieldKeys) {
            Object obj = param.get(fieldKey);
            // Conversion goes through fastjson TypeUtils.castToJavaBean; a missing entry converts
            // to null and the next key is tried.
            T value = TypeUtils.castToJavaBean(obj, clazz);
            if (value != null) {
                if (notBlank && String.class.equals(clazz)) {
                    if (StringUtils.isNotBlank(value)) {
                        return value;
                    }
                } else {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * 获取多级项目的List
     * @param multiValue 1,2,3,
     * @return
     */
    public static List<String> getMultiValues(String multiValue){

        List<String> values = Lists.newArrayList();
        if(StringUtils.isNotEmpty(multiValue)){
            // Empty pieces are dropped, so 1,2,3, gives [1, 2, 3] and a,,b gives [a, b]; null or
            // empty input gives an empty list.
            String[] splits = multiValue.split(",");
            for(String split : splits){
                if(StringUtils.isNotEmpty(split)){
                    values.add(split);
                }
            }
        }

        return values;
    }

    /***
     * @Description: 对集合进行分组
     * @param list 
     * @param groupSize
     * @return java.util.List<java.util.List<java.lang.Object>>
     */
    public static List<List<Object> > listGroup(List<Object> list, int groupSize){
        List<List<Object> >  listGroup = new ArrayList<>(8);
        // 获取应该数组间隔的数量：可以整分，和不可以整分的(总数%间隔) == 0 ?  分的数量 : 加1
        int groupLength = list.size() % groupSize == 0 ? list.size() / groupSize : (list.size() / groupSize + 1);
        for(int i = 0; i < groupLength; i++){
            // 1,0-10  2,10-20  3,20-30
            int startIndex = i * groupSize;
            // The last group stops at the list end, so the example yields ranges [0,10), [10,20)
            // and [20,25); the groups are subList views backed by the input list.
            int endIndex = (i+1) * groupSize > list.size() ? list.size() : (i+1) * groupSize;
            listGroup.add(list.subList(startIndex,endIndex));
        }
        return listGroup;
    }

    @SafeVarargs
    public static <T> T getFirstNotNull(Supplier<T> sup,T... ts){
        // The supplier is called only when ts is null or holds no non-null element, so the default
        // is built lazily.
        if(ts != null){
            for (T t : ts) {
                if (t != null){
                    return t;
                }
            }
        }
        return sup.get();
    }

    public static boolean isNumeric(String str) {
        // Only one or more digits match, so "", "-1" and "1.5" are false.
        return str.matches("\\d+");
    }


    public static int parseIntDefZero(String str){
        int val=0;
        try{
            if(str!=null){
                // Input is trimmed, so " 42 " gives 42, while null, "4.2" or a value beyond int
                // range all give 0.
                val=Integer.parseInt(str.trim());
            }
        }catch(Exception ignore){}
        return val;
    }


}
