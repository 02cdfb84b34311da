/*
 * Password rules kept in fields and converted to and from a broker JSON object. fromBrokerRsp
 * reads the rules, and toJSON writes them back under the same keys. The defaults of 6 to 32
 * characters with no character-class requirements apply only when no JSON object is given.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 密码强度
 * 
 *
 */
public class SPPasswordPolicy implements Serializable {
    private static final long serialVersionUID = 5428926930065993788L;

    public int minLen = 6;                      // 最小长度
    public int maxLen = 32;                     // 最大长度 
    public int digit = 0;                       // 必须包含的数字个数
    public int lower = 0;                       // 必须包含的小写字母个数
    public int upper = 0;                       // 必须包含的大写字母个数
    public int special = 0;                     // 必须包含的特殊字母个数
    public int expireDays = 0;                  // 密码过期天数
    public int alertDays = 0;                   // 密码过期提醒时间
    public boolean resetFirstLogon = false;     // 首次登录强制修改密码
    public boolean sameToOld = false;           // 是否允许与旧密码相同

    /**
     * With a JSON object, every field is taken from it, so a missing key gives 0 or false rather
     * than the field default; for example, no min_len yields minLen 0. The two flags are true for
     * any nonzero value.
     */
    public static SPPasswordPolicy fromBrokerRsp(JSONObject json) {
        SPPasswordPolicy policy = new SPPasswordPolicy();
        if (null == json) {
            return policy;
        }
        policy.minLen = json.optInt("min_len");
        policy.maxLen = json.optInt("max_len");
        policy.digit = json.optInt("digit");
        policy.lower = json.optInt("lower");
        policy.upper = json.optInt("upper");
        policy.special = json.optInt("special");
        policy.expireDays = json.optInt("expire_days");
        policy.alertDays = json.optInt("alert_days");
        policy.resetFirstLogon = json.optInt("reset_1st_logon") != 0;
        policy.sameToOld = json.optInt("same_to_old") != 0;
        return policy;
    }
    
    /**
     * Every value is written as a string, and the flags as "1" or "0". optInt converts numeric
     * strings, so fromBrokerRsp(toJSON()) restores the same values.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "min_len", String.valueOf(this.minLen));
        SPJSONUtil.put(json, "max_len", String.valueOf(this.maxLen));
        SPJSONUtil.put(json, "digit", String.valueOf(this.digit));
        SPJSONUtil.put(json, "lower", String.valueOf(this.lower));
        SPJSONUtil.put(json, "upper", String.valueOf(this.upper));
        SPJSONUtil.put(json, "special", String.valueOf(this.special));
        SPJSONUtil.put(json, "expire_days", String.valueOf(this.expireDays));
        SPJSONUtil.put(json, "alert_days", String.valueOf(this.alertDays));
        SPJSONUtil.put(json, "reset_1st_logon", this.resetFirstLogon ? "1" : "0");
        SPJSONUtil.put(json, "same_to_old", this.sameToOld ? "1" : "0");
        return json;
    }
}
