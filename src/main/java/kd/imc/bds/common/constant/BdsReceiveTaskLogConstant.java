package kd.imc.bds.common.constant;

/**
 * @desc: 收票事件接收表
 */
public class BdsReceiveTaskLogConstant {
    // 参数辅助字段
    public static final String PARAM = "param";
    // 扩展存储参数
    public static final String PARAM_TAG = "param_tag";
    // 处理状态
    public static final String DEAL_STATUS = "deal_status";
    // 创建时间
    public static final String CREATE_TIME = "create_time";
    // 来源
    public static final String RESOURCE = "resource";
    // 处理次数
    public static final String DEAL_NUM = "deal_num";
    // 失败原因
    public static final String FAIL_MESSAGE = "fail_message";
    // 最后一次处理时间
    public static final String LAST_TIME = "last_time";
    /**
     * 关联费用主键id
     */
    public static final String EXPENSE_ID = "expense_id";
    /**
     * 关联费用匹配标识
     */
    public static final String TAG = "tag";
    /**
     * 已匹配费用id集合
     */
    public static final String EXPENSE_ID_S = "expense_id_s";



}
