/*
 * Generates identifiers of several kinds: dash-free random UUIDs, timestamp numbers taken under a
 * per-org distributed lock, prefixed batch numbers from the platform ID generator, digit strings
 * built from generated long ids, and sequential per-org numbers. getRandomNum is the shared digit
 * source for the tax-number and Aisino batch numbers and for request ids. getNumber keeps its
 * counter in CacheHelper under dateStr plus orgNo, and seeds it from the entity's existing numbers
 * when the cache has no usable value.
 */
package kd.imc.bds.common.utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UUID {

    /**
     * Target length of the numbers built by getBatchNoByTaxNo.
     */
    private static final int AISNO_BATCH_LENGTH = 32;

    /**
     * Taken as the digit count of one ID.genLongId value when getRandomNum works out how many ids
     * to join.
     */
    private static final int ID_LENGTH = 19;


    public synchronized static String next() {
        return randomUUID();
    }

    public synchronized static String randomUUID() {
        String uuid = java.util.UUID.randomUUID().toString();
        // The 36-character UUID text loses its 4 dashes, leaving 32 hex characters.
        uuid = uuid.replace("-", "");
        return uuid.toLowerCase();
    }

    public synchronized static String randomUUIDZero() {
        String uuid = java.util.UUID.randomUUID().toString();
        // The result is 33 characters, the dash-free UUID followed by '0'.
        uuid = uuid.replace("-", "") + '0';
        return uuid;
    }

    /**
     * 获取批次号/编号
     *
     * @return
     */
    public static String getBatchNumber() {
        // The lock name includes the org id, so only calls from the same org wait on each other.
        String batchlock = "batchNumberlock" + RequestContext.get().getOrgId() ;
        try(DLock lock = DLock.create(batchlock)) {
            // 1500 * 100 is a wait of up to 150000 ms for the lock.
            boolean b = lock.tryLock(1500 * 100L);
            if (b) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                // Returns a 17-digit timestamp with millisecond precision.
                return sdf.format(new Date());
            } else {
                // Thrown when the lock is not acquired within the wait.
                throw new KDBizException("无法获取编号");
            }

        }
    }

    /**
     * 获取批次号
     */
    public static String getBatchNo() {
        return getBatchNo("rim");
    }

    /**
     * 获取批次号
     */
    public static String getBatchNo(String prefix) {
        // A null or empty prefix becomes "rim".
        prefix = StringUtils.isEmpty(prefix) ? "rim" : prefix;
        // This random UUID is returned only if ID generation or date formatting throws, since that
        // exception is ignored.
        String batchNo = randomUUID();
        try {
            long longId = ID.genLongId();
            Date ctime = ID.getCreateTime(longId);
            StringBuilder sbr = new StringBuilder();
            // Builds prefix-yyyyMMdd-longId, with the date taken from the creation time encoded in
            // the generated id.
            batchNo = sbr.append(prefix).append('-').append(DateUtils.format(ctime, "yyyyMMdd")).append('-').append(longId).toString();
        } catch (Exception ignore) {
        }
        return batchNo;
    }


    public static String getBatchNoByTaxNo(String taxno) {
        if (StringUtils.isEmpty(taxno)) {
            taxno = "";
        }
        // The number of digits still needed; for example, an 18-character taxno needs 14 more.
        int length = AISNO_BATCH_LENGTH - taxno.length();
        //先随机大数字补齐32位，再随机小数字补齐

        String s = taxno + getRandomNum(length);
        // getRandomNum can return fewer digits than requested when the joined ids are shorter, so
        // this tops the result up.
        if (s.length() < AISNO_BATCH_LENGTH) {//补齐小数字
            s += getRandomNum(AISNO_BATCH_LENGTH - s.length());
        }
        return s;

    }


    public static String getBatchNoForAisino(String taxno) {

        String randomNum = getRandomNum(8);
        // Joins the taxno, 8 random digits and a 17-digit timestamp.
        return taxno + randomNum + DateUtils.format(new Date(), "yyyyMMddHHmmssSSS");
    }


    public static String getRandomNum(int count) {
        StringBuilder reqid = new StringBuilder();
        // Rounds up the number of ids needed; a count of 6 needs 1 id and a count of 25 needs 2.
        int i = (count % ID_LENGTH == 0)
                ? count / ID_LENGTH : (count / ID_LENGTH + 1);
        for (int j = 0; j < i; j++) {
            reqid.append(ID.genLongId());
        }
        String temp = reqid.toString();
        if (temp.length() > count) {
            // Keeps only the last count digits of the joined ids.
            temp = temp.substring(temp.length() - count);
        }
        return temp;
    }


    public static String getNumber(String orgNo, String dateStr, String entityId) {
        return getNumber(orgNo, dateStr, entityId, "number");
    }

    public static String getReqid() {
        StringBuilder reqId = new StringBuilder();
        reqId.append(RequestContext.get().getTraceId())
                .append('-')
                .append(getRandomNum(6));
        return reqId.toString();
    }

    /**
     * Issues the next number for orgNo and caches it under dateStr and orgNo. The cached value
     * includes orgNo, which is stripped off to get the counter.
     */
    public static String getNumber(String orgNo, String dateStr, String entityId, String numCol) {
        // The cache key combines dateStr and orgNo, so each dateStr starts its own counter. The
        // stored value is orgNo followed by the zero-padded counter.
        String cachedate = CacheHelper.get(dateStr + orgNo);

        // Removes every occurrence of orgNo to get back the bare counter digits.
        if (StringUtils.isNotBlank(cachedate) && cachedate.contains(orgNo)) {
            cachedate = cachedate.replace(orgNo, "");
        }
        if (StringUtils.isBlank(cachedate)) {
            // On a cache miss, it loads every record whose numCol starts with orgNo, strips orgNo,
            // keeps only purely numeric remainders and takes their maximum, or 0 when none
            // qualify.
            DynamicObject[] dyObjArr = BusinessDataServiceHelper.load(entityId,
                    numCol,
                    new QFilter[]{new QFilter(numCol, "like", orgNo + "%")});

            Integer num_max = 0;
            Optional<Integer> optional = Arrays.stream(dyObjArr)
                    .map(v -> v.getString(numCol).replace(orgNo, ""))
                    .filter(v -> Pattern.matches("^[0-9]+$", v))
                    .map(v -> Integer.parseInt(v))
                    .max((v, u) -> v.compareTo(u));
            if (optional.isPresent()) {
                num_max = optional.get();
            }
            cachedate = num_max.toString();
        }

        // For example, with orgNo "A1" and a cached "A10007", the counter "0007" becomes 8, is
        // padded to "0008", and "A10008" is returned and cached.
        if (cachedate != null && Pattern.matches("^[0-9]+$", cachedate)) {
            Integer num_max = Integer.parseInt(cachedate) + 1;
            cachedate = num_max.toString();
        } else {
            // A cached value that is not numeric restarts the counter at 0001.
            cachedate = "0001";
        }
        // Pads to at least four digits; counters above 9999 simply grow longer.
        while (cachedate.length() < 4)
            cachedate = "0" + cachedate;
        cachedate = orgNo + cachedate;

        CacheHelper.put(dateStr + orgNo, cachedate);

        return cachedate;
    }
}
