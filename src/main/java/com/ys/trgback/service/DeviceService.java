/*
 * Static JDBC access to device and tunnel rows, all through the shared data source from DBUtils.
 * Lookups by serial number return a new domain object filled from the first matching row, or throw
 * a not-found exception when there is none. Inserts and updates bind their arguments in the order
 * of the SQL placeholders. Every method logs its SQL and arguments in a finally block, so the
 * debug line appears on success and on failure alike.
 */
package com.ys.trgback.service;

import com.alibaba.druid.util.JdbcUtils;
import com.ys.trgback.domain.Device;
import com.ys.trgback.domain.DeviceTunnel;
import com.ys.trgback.exception.DeviceCreateTunnelFailedException;
import com.ys.trgback.exception.DeviceNotFoundException;
import com.ys.trgback.exception.DeviceTunnelNotFoundException;
import com.ys.util.DBUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceService {

	private static final Logger LOG = LoggerFactory.getLogger(DeviceService.class);

	private static final String SQL_FIND_DEVICE_BY_SN = "SELECT `id`, `sn`, `mac`, `model`, `firmware`, `hardware`, `sys_ver`, `sys_web`, `app_ver`, `app_web`, `auth_code`, `auth_type`, `state`, `trigger_event`, `event`, `url_req`, `gmt_create`, `gmt_last` FROM `tbl_acs_device` where sn = ?";
	private static final String SQL_FIND_DEVICE_TUNNEL_BY_SN = "select `sn`, `ip`, `port`, `domain`, `state`, `gmt_create`, `gmt_expire` from `tbl_acs_ssh_tunnel` where sn = ?";
	private static final String SQL_CREATE_DEVICE_TUNNEL = "insert into `tbl_acs_ssh_tunnel` (`sn`, `state`, `gmt_create`) values (?, ?, ?)";
	private static final String SQL_UPDATE_DEVICE_TRIGGER_EVENT = "update `tbl_acs_device` set trigger_event = ? where id = ?";
	private static final String SQL_UPDATE_DEVICE_TUNNEL = "update `tbl_acs_ssh_tunnel` set `state` = ?, `gmt_create` = ?, `gmt_expire` = ? where sn = ?";

	/**
	 * Returns true only when a device with this SN exists and its stored auth code equals the
	 * token. A missing device, a database error or a null auth code is logged and turned into
	 * false.
	 */
	public static boolean auth(String deviceKey, String token) {
		boolean isAuth = false;

		try {
			Device device = findDeviceBySN(deviceKey);
			/* 通讯认证确认 */
			isAuth = device.getAuthCode().equals(token);
		} catch (DeviceNotFoundException | SQLException | NullPointerException e) {
			LOG.error("device auth failed. ", e);
		}

		return isAuth;
	}

	/**
	 * 根据SN查找设备信息
	 * 
	 * @param deviceKey 设备SN
	 * @return
	 * @throws DeviceNotFoundException
	 * @throws SQLException
	 */
	public static Device findDeviceBySN(String deviceKey) throws DeviceNotFoundException, SQLException {
		// Each row value is cast straight to Integer, String or Long. A driver that returns
		// another type for these columns causes a ClassCastException, which is not caught here.
		Device device = new Device();

		try {
			List<Map<String, Object>> result = JdbcUtils.executeQuery(DBUtils.getDataSource(),
					SQL_FIND_DEVICE_BY_SN,
					new Object[]{deviceKey});

			// Only the first row is used if several devices share the SN. DeviceNotFoundException
			// passes through the catch block unchanged.
			if (result.isEmpty()) {
				throw new DeviceNotFoundException();
			}

			Map<String, Object> rs = result.get(0);
			device.setId((Integer) rs.get("id"));
			device.setSn((String) rs.get("sn"));
			device.setMac((String) rs.get("mac"));
			device.setModel((String) rs.get("model"));
			device.setFirmware((String) rs.get("firmware"));
			device.setHardware((String) rs.get("hardware"));
			device.setSysVersion((String) rs.get("sys_ver"));
			device.setSysWebVersion((String) rs.get("sys_web"));
			device.setAppVersion((String) rs.get("app_ver"));
			device.setAppWebVersion((String) rs.get("app_web"));
			device.setAuthCode((String) rs.get("auth_code"));
			device.setAuthType((String) rs.get("auth_type"));
			device.setState((String) rs.get("state"));
			device.setTriggerEvent((Integer) rs.get("trigger_event"));
			device.setEvent((String) rs.get("event"));
			device.setUrl((String) rs.get("url_req"));
			device.setGmtCreate((Long) rs.get("gmt_create"));
			device.setGmtLast((Long) rs.get("gmt_last"));
		} catch (SQLException e) {
			LOG.error("query device by sn failed. ", e);
			throw e;
		} finally {
			LOG.debug("query device by sn SQL: {}, ARGS: {}", SQL_FIND_DEVICE_BY_SN, deviceKey);
		}

		return device;
	}

	/**
	 * 根据SN查找设备隧道信息
	 * 包括隧道状态、域名、IP地址和端口号
	 * 
	 * @param deviceKey
	 * @return
	 * @throws DeviceTunnelNotFoundException
	 * @throws SQLException
	 */
	public static DeviceTunnel findDeviceTunnelBySN(String deviceKey) throws DeviceTunnelNotFoundException, SQLException {
		// Same pattern as findDeviceBySN: first row only, and DeviceTunnelNotFoundException when
		// the SN has no tunnel row. The gmt_create column is mapped to gmtStart.
		DeviceTunnel tunnel = new DeviceTunnel();

		try {
			List<Map<String, Object>> result = JdbcUtils.executeQuery(DBUtils.getDataSource(),
					SQL_FIND_DEVICE_TUNNEL_BY_SN,
					new Object[]{deviceKey});

			if (result.isEmpty()) {
				throw new DeviceTunnelNotFoundException();
			}

			Map<String, Object> rs = result.get(0);
			tunnel.setSn((String) rs.get("sn"));
			tunnel.setIp((String) rs.get("ip"));
			tunnel.setPort((Integer) rs.get("port"));
			tunnel.setDomain((String) rs.get("domain"));
			tunnel.setState((String) rs.get("state"));
			tunnel.setGmtStart((Long) rs.get("gmt_create"));
			tunnel.setGmtExpire((Long) rs.get("gmt_expire"));
		} catch (SQLException e) {
			LOG.error("find device tunnel by sn failed. ", e);

			throw e;
		} finally {
			LOG.debug("find device tunnel by sn. SQL: {}, ARGS: {}", SQL_FIND_DEVICE_TUNNEL_BY_SN, deviceKey);
		}

		return tunnel;
	}

	/**
	 * 创建隧道信息
	 * 
	 * @param tunnel 设备隧道对象
	 * @throws DeviceCreateTunnelFailedException
	 * @throws SQLException
	 */
	public static void createDeviceTunnel(DeviceTunnel tunnel) throws DeviceCreateTunnelFailedException, SQLException {
		// The list order sn, state, gmtStart must match the column order of the insert. The
		// SQLException is logged and then rethrown to the caller.
		List<Object> obs = new ArrayList<>(3);
		obs.add(tunnel.getSn());
		obs.add(tunnel.getState());
		obs.add(tunnel.getGmtStart());

		try {
			JdbcUtils.execute(DBUtils.getDataSource(),
					SQL_CREATE_DEVICE_TUNNEL,
					obs);
		} catch (SQLException e) {
			LOG.error("create device tunnel failed. ", e);
			throw e;
		} finally {
			LOG.debug("create device tunnel SQL: {}, ARGS: {}", SQL_CREATE_DEVICE_TUNNEL, obs);
		}
	}

	/**
	 * 更新设备状态
	 * @param device
	 */
	public static void updateDevice(Device device) {
		// The order triggerEvent, then id, follows the SET and WHERE placeholders. Only the
		// trigger_event column is written, whatever else the Device holds.
		List<Object> obs = new ArrayList<>(2);
		obs.add(device.getTriggerEvent());
		obs.add(device.getId());

		try {
			JdbcUtils.execute(DBUtils.getDataSource(),
					SQL_UPDATE_DEVICE_TRIGGER_EVENT,
					obs);
		} catch (SQLException e) {
			// Failures are logged and swallowed, so callers cannot tell whether the row changed.
			LOG.error("update device state failed. ", e);
		} finally {
			LOG.debug("update device state SQL: {}, ARGS: {}", SQL_UPDATE_DEVICE_TRIGGER_EVENT, obs);
		}
	}

	/**
	 * 更新设备隧道状态
	 * @param tunnel
	 */
	public static void updateDeviceTunnel(DeviceTunnel tunnel) {
		// The order state, gmtStart, gmtExpire, sn follows the placeholders. gmtStart is written
		// to gmt_create. An SN with no row updates nothing and raises no error.
		List<Object> obs = new ArrayList<>(4);
		obs.add(tunnel.getState());
		obs.add(tunnel.getGmtStart());
		obs.add(tunnel.getGmtExpire());
		obs.add(tunnel.getSn());

		try {
			JdbcUtils.execute(DBUtils.getDataSource(),
					SQL_UPDATE_DEVICE_TUNNEL,
					obs);
		} catch (SQLException e) {
			// As in updateDevice, a failed update is logged only and never reaches the caller.
			LOG.error("update device tunnel failed. ", e);
		} finally {
			LOG.debug("update device tunnel SQL: {}, ARGS: {}", SQL_UPDATE_DEVICE_TUNNEL, obs);
		}
	}
}
