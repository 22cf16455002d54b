/*
 * Manages per-machine licenses for the records of the bds_access_machine entity, where
 * license_allocate_status "1" marks a machine as holding a license and "0" marks it as not holding
 * one. A license string is first decrypted with AESGCM128 under a key built from this
 * environment's machine code, then RSA-decoded and split on "|" into start, end, available count
 * and an optional resource flag. allocateAccess compares that count with the machines already
 * allocated before it sets status "1". saveLicenseSec checks a new license, can unlink machines
 * beyond its count, and only then stores it in the bds_config settings.
 */
package kd.imc.bds.common.utils.license;

import com.alibaba.fastjson.JSONObject;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.Pair;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MD5;
import kd.imc.bds.common.utils.MetadataUtil;

/**
 * 单机许可分配
 */
public class MachineLicenseUtil {
  
  private static final Log logger = LogFactory.getLog(MachineLicenseUtil.class);
  
  /**
   * Two public keys: decodeRSA always tries PUB_KEY_V2 first and uses PUB_KEY only as a fallback.
   */
  private static final String PUB_KEY = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBALbFKNGG5wloez85G9RygDVCEpbT1syZGMyuf71aPMQW85ieW6rGCwinUkiyllodW9EoDoLa0RrhO8J-PShoWUsCAwEAAQ";
  private static final String PUB_KEY_V2 = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIv7DLb09vrlxMzD6YdiWUSSYkYslpaFUSXjT5hH6Oi2qO_2xvy_uveSPHe4JEnqVmkneCvzVQdTVTqYIg8wzPUCAwEAAQ";
  
  public static final String BDS_CONFIG = "bds_config";
  public static final String BDS_CONFIG_KEY_MACHINE_LICENSE = "machine_license";
  public static final String BDS_CONFIG_KEY_SYS_LICENSE = "sys_license";
  public static final String INVSM_PARAM_CONFIGURATION = "invsm_param_configuration";
  
  
  /**
   * 查询已分配的设备总数
   */
  public static int countAccessOfAllocate(List<Long> notInIds)
  {
    // The machines passed in are left out of the count, so machines that are already allocated and
    // are being allocated again are not counted twice.
    return queryAccessMachine("1", null, notInIds).size();
  }
  
  /**
   * A null argument adds no filter for that field. Results come newest first, and saveLicenseSec
   * relies on that order when it picks which machines to unlink.
   */
  public static DynamicObjectCollection queryAccessMachine(String licenseAllocateStatus,String machineCode,List<Long> notInIds) {
    String fields = MetadataUtil.getFields("bds_access_machine");
    List<QFilter> filterList = new ArrayList<>(2);
    if (licenseAllocateStatus != null) {
      filterList.add(new QFilter("license_allocate_status", "=", licenseAllocateStatus));
    }
    if(machineCode != null) {
      filterList.add(new QFilter("machine_code", "=", machineCode));
    }
    if(notInIds != null) {
      filterList.add(new QFilter("id", "not in", notInIds));
    }
    return QueryServiceHelper.query("bds_access_machine", fields, filterList.toArray(new QFilter[0]), "create_time desc");
  }
  
  /**
   * 获取单据
   */
  private static DynamicObject getAccessMachine(Long pk ,String machineCode) {
    
    // A non-zero pk loads that record directly and ignores machineCode.
    if(pk != null && pk != 0) {
      MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_access_machine");
      return BusinessDataServiceHelper.loadSingle(pk, mainEntityType);
    }
    // Without a pk, the newest record with this machine code is reused. If none exists, a new
    // unallocated record is built with a fresh id.
    DynamicObjectCollection coll = queryAccessMachine(null, machineCode,null);
    long id = 0;
    DynamicObject saveMachine = null;
    if(CollUtils.isNotEmpty(coll)) {
      id = ((DynamicObject)coll.get(0)).getLong("id");
      MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_access_machine");
      saveMachine = BusinessDataServiceHelper.loadSingle(id, mainEntityType);
    }else {
      id = ID.genLongId();
      saveMachine = BusinessDataServiceHelper.newDynamicObject("bds_access_machine");
      saveMachine.set("id", id);
      saveMachine.set("create_time", new Date());
      saveMachine.set("creator", RequestContext.get().getCurrUserId());
      saveMachine.set("license_allocate_status", "0");
    }
    // The modifier is set on both the load path and the create path, so every save records the
    // current user.
    saveMachine.set("modifier", RequestContext.get().getCurrUserId());
    return saveMachine;
  }
  
  /**
   * 新增设备
   */
  public static long saveAccessMachine(Long pk,String machineCode,String sitName,String allocateStatus) {
    
    DynamicObject saveMachine = getAccessMachine(pk, machineCode);
    
    // A null argument leaves the stored value unchanged. This is what lets unlinkAccess and
    // allocateAccess change only the status.
    if(allocateStatus != null) {
      saveMachine.set("license_allocate_status", allocateStatus);
    }
    
    if(sitName != null) {
      saveMachine.set("site_name", sitName);
    }
    
    if(machineCode != null) {
      saveMachine.set("machine_code", machineCode);
    }
    
    SaveServiceHelper.save(new DynamicObject[]{saveMachine});
    return saveMachine.getLong("id");
  }
  
  public static void delAccessMachine(List<Long> machineIds) {
    DeleteServiceHelper.delete("bds_access_machine", new QFilter[] {new QFilter("id", "in", machineIds)});
  }
  
  /**
   * 解除关联
   */
  public static void unlinkAccess(List<Long> machineIds) {
    // Each machine is loaded and saved on its own, so a failure partway through leaves the earlier
    // machines already unlinked.
    machineIds.forEach(id->{saveAccessMachine(id, null,null, "0");});
  }
  
  /**
   * 分配设备
   */
  public static void allocateAccess(List<Long> machineIds) {
    // Example: availNum is 5, three other machines are allocated and two are requested, so 5 < 3 +
    // 2 is false and the allocation passes. Requesting three would give 5 < 6, which throws.
    int countAllocate = countAccessOfAllocate(machineIds);
    JSONObject licenseInfo = getLicenseDetail();
    if(licenseInfo == null) {
      throw new KDBizException("设备分配许可失败,许可不存在");
    }
    int availNum = licenseInfo.getIntValue("availNum");
    // When the list is empty, the size check below cannot fail, so this check alone rejects an
    // allocation once every slot is taken.
    if(availNum <= countAllocate) {
      throw new KDBizException("设备分配许可失败,可分配许可不足");
    }
    if(availNum < (countAllocate + machineIds.size())) {
      throw new KDBizException("设备分配许可失败,可分配许可不足");
    }
    machineIds.forEach(id->{saveAccessMachine(id, null,null, "1");});
  }
  
  public static Pair<Integer,Integer> saveLicenseSec(String license,boolean forceSave) {
    // This call does not allow the older key, and an unreadable license throws KDBizException
    // before any check runs.
    JSONObject licenseInfo = getLicenseDetail(license);
    int availNum = licenseInfo.getIntValue("availNum");
    Date end = licenseInfo.getDate("end");
    
    // The license stays valid until one day after its end date. For example, an end of the 10th at
    // 00:00 is accepted until the 11th at 00:00. A null end is treated as expired.
    if(!(end == null || new Date().after(DateUtils.addDay(end, 1)))) {
      String resource = licenseInfo.getString("resource");
      // A resource value of "1" marks a license that is not for access machines.
      if("1".equals(resource)) {
        throw new KDBizException("更新许可失败,当前许可非收单机许可");
      }else {
        //判断机器数量是否符合
        DynamicObjectCollection accessColl = queryAccessMachine("1", null,null);
        if(accessColl.size() > availNum) {
          // If saving is not forced, nothing is changed. The caller gets the licensed count and
          // the current allocated count, for example (5, 7), and can ask the user to confirm.
          if(!forceSave) {
            return new Pair<Integer,Integer>(availNum, accessColl.size());
          }
          // Because the query sorts by create_time descending, the first size − availNum machines
          // are the newest. With 7 allocated and availNum 5, the two newest are unlinked.
          List<Long> unlinkIds = accessColl.stream().limit(accessColl.size() - availNum).map(t -> t.getLong("id")).collect(Collectors.toList());
          //清理多余的许可
          unlinkAccess(unlinkIds);
        }
      }
    }else {
      throw new KDBizException("更新许可失败,许可超过有效期");
    }
    // The license is stored only after every check passes. A null return means it was saved.
    ImcConfigUtil.setNewBdsConfig(BDS_CONFIG_KEY_MACHINE_LICENSE, license);
    return null;
  }
  
  public static String getLicenseSYS() {
    return ImcConfigUtil.getValue(BDS_CONFIG, BDS_CONFIG_KEY_SYS_LICENSE);
  }
  
  public static String getLicenseMachine() {
    return ImcConfigUtil.getValue(BDS_CONFIG, BDS_CONFIG_KEY_MACHINE_LICENSE);
  }
  
  public static JSONObject getLicenseDetail() {
   return getLicenseDetail(false);
  }
  
  
  /**
   * Reads the stored license and allows the older key. Any parse failure becomes null here instead
   * of an exception.
   */
  public static JSONObject getLicenseDetail(boolean isSys) {
    String license;
    if(isSys) {
      license = getLicenseSYS();
    }else {
      license = getLicenseMachine();
    }
    JSONObject detail;
    try {
      detail = getLicenseDetail(license,true);
    } catch (Exception e2) {
      detail = null;
    }
    return detail;
  }
  
  /**
   * 获取license时间
   */
  public static JSONObject getLicenseDetail(String license) {
    return getLicenseDetail(license,false);
  }
  
  /**
   * The expected plaintext is "yyyyMMddHHmmss|yyyyMMddHHmmss|count[|resource]". A text with fewer
   * than three parts or a bad date fails inside the try and is rethrown as KDBizException.
   */
  public static JSONObject getLicenseDetail(String license,boolean allowV1) {
    try {
      String licenseTxt = readLicenseSec(license, machineCode(),allowV1);
      String[] split = licenseTxt.split("\\|");
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
      JSONObject licenseInfo = new JSONObject();
      licenseInfo.put("start", simpleDateFormat.parse(split[0]));
      licenseInfo.put("end", simpleDateFormat.parse(split[1]));
      // availNum is kept as a string; callers read it with getIntValue.
      licenseInfo.put("availNum", split[2]);
      if(split.length > 3) {
        licenseInfo.put("resource", split[3]);
      }
      logger.info("许可解析结果{}",licenseInfo.toJSONString());
      return licenseInfo;
    } catch (Exception e) {
      logger.info("许可文件解析失败{}",license);
      logger.info("许可文件解析失败",e);
      throw new KDBizException("许可文件解析失败~");
    }
  }
  
  /**
   * 查询机器码
   */
  public static String machineCode() {
    String domainUrl = UrlService.getDomainContextUrlByTenantCode("");
    RequestContext context = RequestContext.get();
    String accountId = context.getAccountId();
    String tenantId  = context.getTenantId();
    // The code joins the domain URL, account id and tenant id with "_" and hashes the result. The
    // license decryption key depends on this value, so a license works only for the same domain,
    // account and tenant.
    String codeOfTxt = domainUrl + "_" + accountId + "_" + tenantId;
    return encodeTxt(codeOfTxt);
  }
  
  private static String readLicenseSec(String license,String machineCode,boolean allowV1) throws NoSuchAlgorithmException, InvalidKeySpecException {
    // The AES key is the machine code wrapped in a fixed prefix and suffix. The AES result is then
    // decoded with RSA.
    return decodeRSA(AESGCM128.decrypt(license, "@~" + machineCode + "bds^lic"),allowV1);
  }
  
  /**
   * 对密文进行RSA解密，先用V2公钥，失败且允许时再用V1公钥
   */
  private static String decodeRSA(String sec,boolean allowV1) throws NoSuchAlgorithmException, InvalidKeySpecException {
    try {
      return RSAUtil.publicDecrypt(sec,RSAUtil.getPublicKey(PUB_KEY_V2));
    } catch (Exception e) {
      // The older key is tried only when the caller allows it or the bds_config setting
      // decode_pub_key_v1 is "1". Otherwise the failure from the V2 attempt is rethrown.
      if(allowV1 || "1".equals(ImcConfigUtil.getValue(BDS_CONFIG, "decode_pub_key_v1"))) {
        return RSAUtil.publicDecrypt(sec,RSAUtil.getPublicKey(PUB_KEY));
      }
      throw e;
    }
  }
  
  private static String encodeTxt(String txt) {
    return MD5.SHA256Hex(txt);
  }
}
