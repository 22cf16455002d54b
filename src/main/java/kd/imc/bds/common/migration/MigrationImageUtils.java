/*
 * Reads the data migration settings from the bds_config entries, with fallbacks when a setting is
 * blank. These settings cover dates, time limits, the sleep interval, page size and connection
 * identity. It also tracks a per-batch count of running executions and a per-batch processed count
 * in CacheHelper. The keys are a fixed prefix plus the batch number, and each write passes the
 * timeout value 28800. The callers pair addCache with releaseCache, and canAdd compares the
 * current count with getMaxCount.
 */
package kd.imc.bds.common.migration;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.migration.bean.ConfigBean;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 数据迁移 参数工具
 */
public class MigrationImageUtils {

	private static Log logger = LogFactory.getLog(MigrationImageUtils.class);

	private static final String MIGRATION_EXECUTING_CACHE = "migration_executing_cache_";
	private static final String MIGRATION_DEAL_NUM = "migration_deal_num_";


	/**
	 * 【数据迁移】是否需要Cookie
	 * @return true 需要，false 不需要
	 */
	public static boolean isNeedCookie(){
		String cookie = ImcConfigUtil.getValue("bds_config", "cookie");
		if (StringUtils.equals("1", cookie)){
			return true;
		}
		return false;
	}

	public static Date getStartDate(){
		String migrationStartDate =  ImcConfigUtil.getValue("bds_config", "migration_start_date");
		if (StringUtils.isBlank(migrationStartDate)){
			return DateUtils.getLastDayStart(new Date());
		}
		return DateUtils.parseDate("yyyy-MM-dd", migrationStartDate);
	}

	/**
	 * Returns true only when the end date is strictly after executeDate, because Date.compareTo
	 * gives -1, 0 or 1 and so subtracting 1 leaves a negative value for anything but 1. Any
	 * exception during parsing or comparison returns true.
	 */
	public static boolean isEndDate(Date executeDate){
		String migrationEndDate =  ImcConfigUtil.getValue("bds_config", "migration_end_date");
		try {
			Date endDate = DateUtils.parseDate("yyyy-MM-dd", migrationEndDate);
			logger.info("【数据迁移】参数，获取截止日期，执行日期：{}，截止日期：{}", DateUtils.format(executeDate), DateUtils.format(endDate) );
			if (endDate.compareTo(executeDate) - 1 < 0){
				return false;
			}
			return true;
		} catch (Exception e){
			logger.info("【数据迁移】参数，请正确填写日期。{}", migrationEndDate);
			return true;
		}
	}

	/**
	 * With a blank setting, the limit is 8 hours, which is 8 * 3600000 = 28,800,000 ms. A value of
	 * "0" means no limit. A non-numeric value, or a null startTime, is caught and returns true.
	 */
	public static boolean isEndCountTime(Date startTime){
		// 总执行时长（小时），0 表示不限制
		String allExecuteHours =  ImcConfigUtil.getValue("bds_config", "all_execute_time");
		try {
			long lon = System.currentTimeMillis() - startTime.getTime();

			logger.info("【数据迁移】参数，总执行时长：{}小时，已执行时长： ", allExecuteHours, lon);
			if (StringUtils.isBlank(allExecuteHours)){
				allExecuteHours = "8";
			}

			if ("0".equals(allExecuteHours)){
				return false;
			}
			long allTime = Long.parseLong(allExecuteHours) * 60 * 60 * 1000;

			if (lon >= allTime){
				return true;
			}
			return false;
		} catch (Exception e){
			logger.info("【数据迁移】参数，请正确填写日期：{} ", allExecuteHours);
			return true;
		}
	}

	/**
	 * When the start falls on today, only the total-duration limit applies. Otherwise, the result
	 * is true once the current time passes the time that getHourDay builds from
	 * migration_end_hour, which defaults to 6. A value of "0" returns false, and a non-numeric
	 * value throws NumberFormatException because the parse is not inside a try.
	 */
	public static boolean isEndTime(Date startTime){
		Date thisDay = new Date();
		if (DateUtils.getDayStart(startTime).compareTo(DateUtils.getDayStart(thisDay)) == 0){
			return isEndCountTime(startTime);
		}
		// 截止小时，0 表示不限制
		String migrationEndHour =  ImcConfigUtil.getValue("bds_config", "migration_end_hour");
		if (StringUtils.isBlank(migrationEndHour)){
			migrationEndHour = "6";
		} else if ("0".equals(migrationEndHour)){
			return false;
		}
		Date hourDay = DateUtils.getHourDay(Integer.parseInt(migrationEndHour));
		logger.info("【数据迁移】参数，开始时间：{}，截止时间：{} ", DateUtils.format(startTime, "yyyyMMddHHmmss"), DateUtils.format(hourDay, "yyyyMMddHHmmss"));

		return thisDay.compareTo(hourDay) > 0;
	}

	public static ConfigBean getUrlConfig(){
		String baseUrl = ImcConfigUtil.getValue("bds_config", "base_url");
		ConfigBean confiBean = new ConfigBean();
		// A blank base_url leaves baseUrl unset on the bean, and no default is supplied.
		if (StringUtils.isNotBlank(baseUrl)){
			confiBean.setBaseUrl(baseUrl);
		}
		String baseUserId = ImcConfigUtil.getValue("bds_config", "base_user_id");
		if (StringUtils.isBlank(baseUserId)){
			// Without a configured user id, the current request's trace id is used.
			baseUserId = RequestContext.get().getTraceId();
		}
		confiBean.setUserId(baseUserId);
		String baseUserName = ImcConfigUtil.getValue("bds_config", "base_user_name");
		if (StringUtils.isBlank(baseUserName)){
			baseUserName = "管理员";
		}
		confiBean.setUserName(baseUserName);
		return confiBean;
	}

	/**
	 * 【数据迁移】休眠间隔
	 */
	public static int getSleepSeconds(){
		String migrationSleepSeconds = ImcConfigUtil.getValue("bds_config", "migration_sleep_seconds");
		if (StringUtils.isBlank(migrationSleepSeconds)){
			migrationSleepSeconds = "30";
		}
		int seconds = Integer.parseInt(migrationSleepSeconds);
		// Values outside 1..600 fall back to 30, so "0" gives 30 and "900" gives 30. A non-numeric
		// value throws NumberFormatException.
		if (seconds < 1 || seconds > 600){
			seconds = 30;
		}
		logger.info("【数据迁移】参数，休眠间隔：{}s ", seconds);
		return seconds;
	}

	public static boolean isClosed(){
		String migrationClose = ImcConfigUtil.getValue("bds_config", "migration_close");
		if (StringUtils.equals(migrationClose, "true")){
			return true;
		}
		return false;
	}

	/**
	 * 【数据迁移】分页大小
	 */
	public static int getPageCount(){
		String migrationPageCount = ImcConfigUtil.getValue("bds_config", "migration_page_count");
		if (StringUtils.isBlank(migrationPageCount)){
			// There is no range check, so whatever number is configured is used as the page size.
			migrationPageCount = "1000";
		}
		return Integer.parseInt(migrationPageCount);
	}

	public static boolean canAdd(String batchNo){
		String count = CacheHelper.get(MIGRATION_EXECUTING_CACHE +  batchNo);
		// The check is inclusive. With the default maximum of 3, a cached count of 3 still returns
		// true and a count of 4 returns false. A missing count always allows the add.
		if (StringUtils.isBlank(count) || Long.parseLong(count) <= getMaxCount()){
			return true;
		}

		return false;
	}

	public static long getMaxCount(){
		String allExecutingCount =  ImcConfigUtil.getValue("bds_config", "all_executing_count");
		if (StringUtils.isBlank(allExecutingCount)){
			allExecutingCount = "3";
		}
		return Long.parseLong(allExecutingCount);
	}

	/**
	 * 【数据迁移】增加正在执行数量
	 * @return 增加后的正在执行数量
	 */
	public static long addCache(String batchNo){
		// The increment returns the new count, and each call should be balanced by a releaseCache
		// for the same batch.
		long executingCount = CacheHelper.inc(MIGRATION_EXECUTING_CACHE +  batchNo, 28800);
		logger.info("【数据迁移】参数，正在执行数据： {}，数量：{}",  batchNo, executingCount);
		return executingCount;
	}

	/**
	 * 【数据迁移】减少正在执行数量
	 * @return 减少后的正在执行数量
	 */
	public static long releaseCache(String batchNo){
		long executingCount = CacheHelper.decr(MIGRATION_EXECUTING_CACHE +  batchNo, 28800);
		logger.info("【数据迁移】参数，正在执行数据： {}，数量：{}",  batchNo, executingCount);
		return executingCount;
	}

	public static void remove(String batchNo){
		logger.info("【数据迁移】参数，移除批次： {}",  batchNo);
		CacheHelper.remove(MIGRATION_EXECUTING_CACHE +  batchNo);
	}

	public static int getDealNumCache(String batchNo){
		String count = CacheHelper.get(MIGRATION_DEAL_NUM +  batchNo);
		// A missing or empty value counts as 0 processed.
		return StringUtils.isEmpty(count)? 0: Integer.parseInt(count);
	}

	public static void putDealNumCache(int count, String batchNo){
		CacheHelper.put(MIGRATION_DEAL_NUM +  batchNo, String.valueOf(count), 28800);
	}

	public static void cleaDealNumCache(String batchNo){
		CacheHelper.remove(MIGRATION_DEAL_NUM +  batchNo);
	}
}
