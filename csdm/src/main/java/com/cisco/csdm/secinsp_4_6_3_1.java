/*
 * Binds secinsp to the inspector support named "secinsp_4_6_3_1", passing the body through
 * unchanged.
 */
package com.cisco.csdm;

public class secinsp_4_6_3_1 extends secinsp
{
    public secinsp_4_6_3_1(String body)
    {
		super(body, "secinsp_4_6_3_1");
    }
}
