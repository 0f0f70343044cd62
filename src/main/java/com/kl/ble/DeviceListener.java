/*
 * Callback contract through which a Bluetooth LE device layer reports events to its client: link
 * changes, completion of settings commands (power, lock, calibration, lighting, cruise, ride
 * mode), data reads, firmware (OAD) upgrade steps and remote-control sessions. Every callback
 * takes an int tag as its first argument; results arrive as a boolean, an int code or a float
 * progress, depending on the method. As an interface it holds no state and imposes no call order.
 */
package com.kl.ble;

import android.bluetooth.BluetoothDevice;

/**
 * None of these methods has a default body, so every implementer must define all of them.
 */
public interface DeviceListener {
	/**
	 * Only the two connection callbacks carry the BluetoothDevice; all others identify the source
	 * by tag alone.
	 */
	public void onConnected(int tag, BluetoothDevice device);
	public void onDisconnected(int tag, BluetoothDevice device);

	/**
	 * 初始读取设备参数
	 */

	// 设备基础信息读取完成，主要是固件版本信息以及SN数据
	public void onReadDeviceInfo(int tag);

	// 上电请求(POWER_STATE)成功响应
	public void onPowerCarSuccess(int tag,boolean success);

	// 锁车请求(POWER_STATE)成功响应
	public void onLockCarSuccess(int tag,boolean success);

	// 自动零点校准成功响应
	public void onAutoZeroSuccess(int tag, boolean success);
	
	/**
	 * This is the failure counterpart of onAutoZeroSuccess, yet it keeps the same signature,
	 * including the boolean success flag.
	 */
	public void onAutoZeroFailed(int tag, boolean success);

	// 手动零点设置成功
	public void onSetZeroSuccess(int tag, int result);

	// 自动灵敏度校准成功
	public void onAutoSensitivitySuccess(int tag);

	// 手动设置灵敏度成功
	public void onSetSensitivitySuccess(int tag, int result);

	// 自动硬度校准成功
	public void onAutoHardnessSuccess(int tag);

	// 手动硬度调节成功
	public void onSetHardnessSuccess(int tag, int result);

	// 设置前大灯亮度成功
	public void onSetBrightnessSuccess(int tag);

	// 设置LED模式成功
	public void onSetLightModeSuccess(int tag);

	// 设置LED颜色成功
	public void onSetLightColorSuccess(int tag);

	// 巡航设置成功
	public void onSetCruise(int tag);

	// 成功运行到某个速度等级
	public void onSetRideSpeedSuccess(int tag);

	// 成功切换模式
	public void onSetRideModeSuccess(int tag);

	/**
	 * 读取设备信息
	 */

	// 读取车辆运行状态
	public void onReadProgramState(int tag);

	// 成功读取电压以及温度数据
	public void onReadDynamicInfo(int tag);

	/**
	 * This sensor-read callback carries only the tag, so the values read are not passed through
	 * it.
	 */
	public void onReadSensorValueSuccess(int tag);

	// get 地磁数值
	public void getC(int tag);

	/**
	 * This is a second sensor-read notification with the same tag-only signature as
	 * onReadSensorValueSuccess.
	 */
	public void onReadSensorValueSuccess_2(int tag);

	/**
	 * OAD
	 */

	// 成功请求升级协议 ACK_OAD_REQ，允许程序下载
	public void onGasOK(int tag);

	// 拒绝请求升级 ACK_OAD_REQ，不允许程序下载
	public void onGasRejected(int tag);

	// 设备允许升级程序
	public void onAjustingOK(int tag);

	// 拒绝升级程序
	public void onAjustingRejected(int tag);

	// 获取升级进度
	public void onGetOADProgress(int tag, float outProgress);

	// 升级失败
	public void onOADFailed(int tag);

	// 拒绝处理升级
	public void onOADRejected(int tag);

	/**
	 * 遥控操作
	 */

	// 成功请求遥控操作，允许进入遥控模式
	public void onRemoteControlAgreed(int tag);

	// 拒绝请求遥控操作，不允许进入遥控模式
	public void onRemoteControlRejected(int tag);

	// 成功停止遥控操作
	public void onStopRemoteControlSuccess(int tag);
}
