// Stand-in for the Aimiplay SDK (sign-in and billing): a role report, kept as its values by name.
package com.aimiplay.sdk.base;

import java.util.LinkedHashMap;
import java.util.Map;

public class AimiRoleData {

    private final Map<String, String> data = new LinkedHashMap<>();

    public Map<String, String> getDataMap() {
        return data;
    }

    public void setRoleType(String v) { data.put("roleType", v); }
    public void setRoleId(String v) { data.put("roleId", v); }
    public void setRoleName(String v) { data.put("roleName", v); }
    public void setServerId(String v) { data.put("serverId", v); }
    public void setServerName(String v) { data.put("serverName", v); }
    public void setLevel(String v) { data.put("level", v); }
    public void setRoleCreateTime(String v) { data.put("roleCreateTime", v); }
    public void setZs(String v) { data.put("zs", v); }
    public void setVip(String v) { data.put("vip", v); }
    public void setPower(String v) { data.put("power", v); }
    public void setJob(String v) { data.put("job", v); }
    public void setJobID(String v) { data.put("jobID", v); }
    public void setSex(String v) { data.put("sex", v); }
    public void setBalance(String v) { data.put("balance", v); }
    public void setPartyId(String v) { data.put("partyId", v); }
    public void setPartyName(String v) { data.put("partyName", v); }
    public void setFriendList(String v) { data.put("friendList", v); }
    public void setPartyRoleId(String v) { data.put("partyRoleId", v); }
    public void setPartyRoleName(String v) { data.put("partyRoleName", v); }
}
