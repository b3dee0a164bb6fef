/*
 * Marks a diagnostics unit class with its order, test type, timeout, device type, code and flags,
 * kept at runtime so reflection can read it. Defaults: ORDER_NORMAL, AUTO, 90 seconds, SMARTPHONE,
 * code "XXx".
 */
package com.samsung.android.app.mobiledoctor.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE})
public @interface DiagnosticsUnitAnno {
	public int DiagOrder() default DiagOrder.ORDER_NORMAL;
	public DiagType DiagType() default DiagType.AUTO;
	public int DiagRunTimeoutSecond() default 90;
	public DeviceType DeviceType() default DeviceType.SMARTPHONE;
	public boolean Repair() default false;
	public boolean Local() default false;
	public String DiagCode() default "XXx";
	public boolean UsedRepairQualificationRequired() default true;
	public boolean OTPRequired() default false;
}
