/*
 * One target activity's class name, field texts keyed by view name, and the button name.
 */
package com.garvira.sportal.sdk.robot;

import java.util.Map;

public class SPSSOItem {

    public String activityClsName;
    public Map<String, String> inputs;
    public String button;

}
