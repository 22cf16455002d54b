/*
 * Classifies uploaded files by running configurable recognizer classes, then decides whether a
 * non-invoice file is a cover sheet. It does this by matching the file's QR or barcode text
 * against cover-number rules stored in bds_cover_config. getTypeByFile and getAngleByFile build
 * the recognizer chain from a '|'-separated class list read from bds_config. They create each
 * class by reflection and take the first result that does not throw. getFileType combines that
 * result with the cover rules and bds_config switches to produce the fileType, angle and billNo
 * answer. Each cover rule becomes one regular expression, and a code is a cover if any expression
 * matches it in full.
 */
package kd.imc.bds.common.recognition;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.model.MatchFileInfo;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.QRCodeUtil;
import kd.imc.bds.common.utils.WeightedRandom;

import org.apache.commons.lang3.StringUtils;

public class AutoClassifyService {
    private static Log logger = LogFactory.getLog(AutoClassifyService.class);


    public static final String TYPE_INVOICE = "invoice";

    public static final String TYPE_OTHER = "other";
    /**
     * Maps each regex metacharacter to its escaped form and is used for both separators and
     * literal rule content. The slash maps to itself because it has no special meaning in Java
     * regex.
     */
    private static final Map<String, String> REGEX_MAP = new HashMap<String, String>(16) {
        {
            put("-", "\\-");
            put("/", "/");
            put(".", "\\.");
            put("\\", "\\\\");
            put("*", "\\*");
            put("+", "\\+");
            put("?", "\\?");
            put("^", "\\^");
            put("$", "\\$");
            put("|", "\\|");
            put("[", "\\[");
            put("]", "\\]");
            put("{", "\\{");
            put("}", "\\}");
            put("(", "\\(");
            put(")", "\\)");
        }
    };

    public static MatchFileInfo getTypeByFile(String fileUrl, String fileName) throws Exception {
        return getTypeByFile0(fileUrl, fileName, getAutoClassifyService(autoClassifyList()));
    }

    public static MatchFileInfo getAngleByFile(String fileUrl, String fileName) throws Exception {
        return getTypeByFile0(fileUrl, fileName, getAutoClassifyService(autoAngleList()));
    }

    /**
     * Tries the services in list order and returns the first result; a service that throws is
     * logged and the next one is tried. If every service fails, or the list is empty, a
     * MsgException with GET_FILE_TYP_FAIL is raised.
     */
    private static MatchFileInfo getTypeByFile0(String fileUrl, String fileName, List<IAutoClassifyService> serviceList) throws Exception {
        for (IAutoClassifyService iService : serviceList) {
            try {
                return iService.getTypeByFile(fileUrl, fileName);
            } catch (Exception e) {
                logger.info("基础文件类型判断失败 {}", iService);
                logger.error(e);
            }
        }
        throw new MsgException(ErrorType.GET_FILE_TYP_FAIL);
    }

    /**
     * Each '|'-separated token is a fully qualified class name, optionally followed by '#' and a
     * parameter. For example, 'a.B#x' creates a.B and hands it 'x' if it implements
     * IInitParamConfigService. StringUtils.split drops empty tokens, so 'a.B||c.D' yields two
     * services. Each class needs an accessible no-argument constructor.
     */
    public static List<IAutoClassifyService> getAutoClassifyService(String autoClassifyList) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        List<IAutoClassifyService> list = new ArrayList<>(3);
        String[] split = StringUtils.split(autoClassifyList, "|");
        for (String thirdClass : split) {
            String className = thirdClass;
            String param = null;
            if (thirdClass.contains("#")) {
                String[] split2 = thirdClass.split("#");
                className = split2[0];
                param = split2[1];
            }
            IAutoClassifyService service = (IAutoClassifyService) Class.forName(className).newInstance();
            // Without '#' the parameter passed here is null.
            if (service instanceof IInitParamConfigService) {
                ((IInitParamConfigService) service).intParamConfig(param);
            }
            list.add(service);
        }
        return list;
    }

    /**
     * Uses auto_angle_third_service when it is set and non-empty; otherwise the chain holds only
     * the AWS classifier.
     */
    public static String autoAngleList() {
        String typeServiceClasses = "kd.imc.bds.common.recognition.impl.AwsAutoClassifyService";
        String thirdClasses = ImcConfigUtil.getValue("bds_config", "auto_angle_third_service");
        return Optional.ofNullable(thirdClasses).filter(StringUtils::isNotEmpty).orElse(typeServiceClasses);
    }

    /**
     * Precedence: a fixed list in auto_classify_third_service wins; otherwise a weighted pick from
     * auto_classify_third_service_list is used; otherwise the default AWS-then-Java chain applies.
     */
    public static String autoClassifyList() {
        String typeServiceClasses = "kd.imc.bds.common.recognition.impl.AwsAutoClassifyService"
                + "|kd.imc.bds.common.recognition.impl.JavaAutoClassifyService";
        String thirdClasses = ImcConfigUtil.getValue("bds_config", "auto_classify_third_service");
        if (StringUtils.isNotEmpty(thirdClasses)) {
            return thirdClasses;
        }
        String configList = ImcConfigUtil.getValue("bds_config", "auto_classify_third_service_list");
        if (StringUtils.isNotEmpty(configList)) {
            String typeListClasses = getAutoClassByConfigList(configList);
            if (StringUtils.isNotEmpty(typeListClasses)) {
                return typeListClasses;
            }
        }
        return typeServiceClasses;
    }

    /**
     * configList is a JSON array of objects with className and percent. It is parsed only on the
     * first call. Later calls ignore their argument and draw from the cached WeightedRandom, which
     * is never rebuilt.
     */
    public static String getAutoClassByConfigList(String configList) {
        // Double-checked initialization: the volatile field together with INIT_LOCK ensures only
        // one thread builds the instance and that other threads see it fully populated.
        if (autoClassWeightRandom == null) {
            synchronized (INIT_LOCK) {
                if (autoClassWeightRandom == null) {
                    WeightedRandom<String> temp = new WeightedRandom<>();
                    JSONArray configArr = JSONObject.parseArray(configList);
                    for (int i = 0; i < configArr.size(); i++) {
                        JSONObject configJson = configArr.getJSONObject(i);
                        Integer percent = configJson.getInteger("percent");
                        String className = configJson.getString("className");
                        temp.add(className, percent);
                    }
                    autoClassWeightRandom = temp;
                }
            }

        }
        String next = "";
        // Calls to next() are serialized on NEXT_LOCK, so concurrent requests never draw at the
        // same time.
        synchronized (NEXT_LOCK) {
            next = autoClassWeightRandom.next();
        }
        return next;
    }

    private static final Object INIT_LOCK = new Object();
    private static final Object NEXT_LOCK = new Object();
    private static volatile WeightedRandom<String> autoClassWeightRandom = null;

    /**
     * Checks a code against every configured cover rule; a blank code never matches.
     */
    public static boolean matchCoverNo(String coverNo) {
        if (StringUtils.isBlank(coverNo)) {
            return false;
        }
        DynamicObject[] collect = BusinessDataServiceHelper.load("bds_cover_config", "example,id,rule_name,entryentity.type,entryentity.content,entryentity.length,entryentity.separator,entryentity.seq,entryentity.section", new QFilter[]{});
        return match(coverNo, collect);
    }

    public static boolean matchCoverNoByExample(String coverNo, String exampleStr) {
        if (StringUtils.isBlank(coverNo) || StringUtils.isBlank(exampleStr)) {
            return false;
        }
        // exampleStr lists rule example values separated by ';'. For example, 'A;B' selects the
        // rules whose example is A or B.
        String[] exampleArray = exampleStr.split(";");
        QFilter filter = new QFilter("example", "in", exampleArray);
        DynamicObject[] collect = BusinessDataServiceHelper.load("bds_cover_config", "example,id,rule_name,entryentity.type,entryentity.content,entryentity.length,entryentity.separator,entryentity.seq,entryentity.section", new QFilter[]{filter});
        // This check is needed because match treats an empty rule set as a match, whereas an
        // unknown example must fail here.
        if (collect == null || collect.length == 0) {
            return false;
        }
        return match(coverNo, collect);
    }

    /**
     * Rules whose entries produce an empty pattern are ignored. If no rule yields a pattern, every
     * non-blank code is accepted. Matching uses String.matches, so the whole code must fit a
     * pattern, not just a prefix.
     */
    public static boolean match(String coverNo, DynamicObject[] collect) {
        if (StringUtils.isBlank(coverNo)) {
            return false;
        }
        List<String> regexList = new ArrayList<>();
        for (DynamicObject dynamicObject : collect) {
            DynamicObjectCollection entryCollect = dynamicObject.getDynamicObjectCollection("entryentity");
            List<Map> itemList = dynamicObjectToMap(entryCollect);
            String regexStr = createRegexStr(itemList);
            if (regexStr.length() > 0) {
                regexList.add(regexStr);
            }
        }
        if (regexList.size() == 0) {
            logger.info("matchCoverNo 未配置匹配规则, coverNo={}", coverNo);
            return true;
        }
        logger.info("matchCoverNo regexList={}", JSONObject.toJSONString(regexList));
        for (String regex : regexList) {
            if (coverNo.matches(regex)) {
                logger.info("matchCoverNo 匹配成功，coverNo={}, regex={}", coverNo, regex);
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the six entry fields into plain maps, reading length and seq as ints; createRegexStr
     * relies on those ints when it sorts by seq.
     */
    public static List<Map> dynamicObjectToMap(DynamicObjectCollection entryCollect) {
        List<Map> itemList = new ArrayList<>();
        if (entryCollect.size() == 0) {
            return itemList;
        }
        for (DynamicObject obj : entryCollect) {
            Map item = new HashMap<>(6);
            item.put("type", obj.getString("type"));
            item.put("content", obj.getString("content"));
            item.put("length", obj.getInt("length"));
            item.put("separator", obj.getString("separator"));
            item.put("seq", obj.getInt("seq"));
            item.put("section", obj.getString("section"));
            itemList.add(item);
        }
        return itemList;
    }

    /**
     * Sorts the entries in place by seq, then appends for each entry an optional escaped separator
     * plus either the escaped literal content (type '1') or '.{length}' (type '2'). Other types
     * add only the separator. Example: seq 1 type 1 content 'A.B', then seq 2 separator '-' type 2
     * length 4, gives A\.B\-.{4}, which matches 'A.B-1234'.
     */
    public static String createRegexStr(List<Map> itemList) {
        Collections.sort(itemList, Comparator.comparing(m -> (int) m.get("seq")));
        StringBuilder regexSb = new StringBuilder();
        for (Map map : itemList) {
            String separator = null == map.get("separator") ? "" : (String) map.get("separator");
            String content = null == map.get("content") ? "" : (String) map.get("content");
            // Blank separators and the value 无 add nothing to the pattern.
            if (StringUtils.isNotBlank(separator) && !separator.equals("无")) {
                regexSb.append(REGEX_MAP.get(separator));
            }
            if ("1".equals(map.get("type"))) {
                regexSb.append(replaceRexString(content));
            } else if ("2".equals(map.get("type"))) {
                regexSb.append(".{").append(map.get("length")).append("}");
            }
        }
        return regexSb.toString();
    }

    /**
     * Escapes each character found in REGEX_MAP, so rule content is matched literally; for
     * example, 'a+b' becomes a\+b.
     */
    public static String replaceRexString(String input) {
        StringBuilder result = new StringBuilder();
        for (char c : input.toCharArray()) {
            String temp = String.valueOf(c);
            if (REGEX_MAP.containsKey(temp)) {
                result.append(REGEX_MAP.get(temp));
            } else {
                result.append(temp);
            }
        }
        return result.toString();
    }

    /**
     * Returns an empty string for an empty URL. A recognition failure is logged and, like an empty
     * result, falls back to QRCodeUtil.getCoverNo.
     */
    public static String getCoverNo(String fileUrl, String fileName) {
        String coverNo = "";
        if (StringUtils.isNotEmpty(fileUrl)) {
            try {
                MatchFileInfo fileInfo = AutoClassifyService.getTypeByFile(fileUrl, fileName);
                coverNo = getFileCoverNo(fileInfo.getQrcode(), fileInfo.getBarcode());
            } catch (Exception e) {
                logger.info("getCoverNo fail, fileUrl={}, fileName={}", fileUrl, fileName, e);
            }
            if (StringUtils.isEmpty(coverNo)) {
                coverNo = QRCodeUtil.getCoverNo(fileUrl);
            }
        }
        return coverNo;
    }

    /**
     * forceFileType replaces the recognized name before classification, so passing 'invoice' skips
     * cover matching.
     */
    public static JSONObject getFileType(String fileUrl, String fileName, String forceFileType) throws Exception {
        JSONObject resultJson = new JSONObject();
        MatchFileInfo matchFileInfo = AutoClassifyService.getTypeByFile(fileUrl, fileName);
        if (StringUtils.isNotEmpty(forceFileType)) {
            matchFileInfo.setName(forceFileType);
        }

        resultJson.put("pageNum", matchFileInfo.getPageNum());
        resultJson.put("snapshotUrl", matchFileInfo.getSnapshotUrl());
        resultJson.put("snapshotName", matchFileInfo.getSnapshotName());

        if (matchFileInfo.getName().equals(TYPE_INVOICE)) {
            resultJson.put("fileType", TYPE_INVOICE);
            // Setting any close*Angle value to '1' omits the angle for that file type.
            if (!"1".equals(ImcConfigUtil.getValue("bds_config", "closeAutoInvoiceAngle"))) {
                resultJson.put("angle", matchFileInfo.getAngle());
            }
            return resultJson;

        }

        // A non-invoice file becomes 'cover' when its QR or barcode text passes the cover rules. A
        // blank code never passes, so such files fall through to the attachment branch.
        String coverNo = getFileCoverNo(matchFileInfo.getQrcode(), matchFileInfo.getBarcode());
        boolean isCover = matchCoverNo(coverNo);
        if (isCover) {
            resultJson.put("fileType", "cover");
            resultJson.put("billNo", coverNo);
            if (!"1".equals(ImcConfigUtil.getValue("bds_config", "closeAutoCoverAngle"))) {
                resultJson.put("angle", matchFileInfo.getAngle());
            }
        } else {
            if (!"1".equals(ImcConfigUtil.getValue("bds_config", "closeAutoAttachAngle"))) {
                resultJson.put("angle", matchFileInfo.getAngle());
            }

            // Setting force_attach_to_invoice to '1' relabels attachments as invoices; the angle
            // decision made by closeAutoAttachAngle is kept.
            if ("1".equals(ImcConfigUtil.getValue("bds_config", "force_attach_to_invoice"))) {
                resultJson.put("fileType", TYPE_INVOICE);
                return resultJson;
            }

            resultJson.put("fileType", "attach");
        }
        return resultJson;
    }

    /**
     * QR text takes priority; the barcode is used only when the QR text is blank.
     */
    public static String getFileCoverNo(String qrCode, String barCode) {
        String coverNo = "";
        if (StringUtils.isNotBlank(qrCode)) {
            coverNo = qrCode;
        } else if (StringUtils.isNotBlank(barCode)) {
            coverNo = barCode;
        }
        return convertCoverNo(coverNo);
    }

    /**
     * If convert_cover_third is set, its four '|'-separated parts are passed to
     * DispatchServiceHelper.invokeService with the code as the only argument. A non-empty result
     * replaces the code; a failure is logged and the unconverted code is kept.
     */
    public static String convertCoverNo(String coverNo) {
        logger.info("影像识别的封面编码转换{}", coverNo);
        String value = ImcConfigUtil.getValue("bds_config", "convert_cover_third");
        if (StringUtils.isNotEmpty(value)) {
            try {
                String[] split = value.split("\\|");
                Object thirdCoverObj = DispatchServiceHelper.invokeService(split[0], split[1], split[2], split[3], new Object[]{coverNo});
                logger.info("影像识别的封面编码第三方处理{}", thirdCoverObj);
                if (thirdCoverObj != null && StringUtils.isNotEmpty(thirdCoverObj.toString())) {
                    coverNo = thirdCoverObj.toString();
                }
            } catch (Exception e) {
                logger.info("封面编码第三方处理失败{}", coverNo);
                logger.error(e);
            }
        }

        if (coverNo != null) {
            coverNo = coverNo.trim();
        }
        // The final code is trimmed, then emptied when blank or longer than 100 characters; for
        // example, a 101-character string returns ''.
        if (StringUtils.isBlank(coverNo) || StringUtils.length(coverNo) > 100) {
            coverNo = "";
        }
        return coverNo;
    }

}
