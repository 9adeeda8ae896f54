// Stand-in for the Aimiplay SDK (sign-in and billing): an order, kept as its values by name.
package com.aimiplay.sdk.base;

import java.util.LinkedHashMap;
import java.util.Map;

public class AimiPayParams {

    private final Map<String, Object> data = new LinkedHashMap<>();

    public Map<String, Object> getDataMap() {
        return data;
    }

    public void setAmount(String v) { data.put("amount", v); }
    public void setCount(int v) { data.put("count", v); }
    public void setGameCount(int v) { data.put("gameCount", v); }
    public void setRatio(String v) { data.put("ratio", v); }
    public void setProductid(String v) { data.put("productid", v); }
    public void setProductname(String v) { data.put("productname", v); }
    public void setProductDesc(String v) { data.put("productDesc", v); }
    public void setPaytoken(String v) { data.put("paytoken", v); }
    public void setRemarks(String v) { data.put("remarks", v); }
    public void setServerid(String v) { data.put("serverid", v); }
    public void setServername(String v) { data.put("servername", v); }
    public void setRoleid(String v) { data.put("roleid", v); }
    public void setRolename(String v) { data.put("rolename", v); }
    public void setBalance(String v) { data.put("balance", v); }
    public void setPartyName(String v) { data.put("partyName", v); }
    public void setVip(String v) { data.put("vip", v); }
    public void setLevel(String v) { data.put("level", v); }
    public void setRoleCreateTime(String v) { data.put("roleCreateTime", v); }
}
