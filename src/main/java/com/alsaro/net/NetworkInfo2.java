/*
 * Captures a snapshot of Wi-Fi and cellular link quality and renders it as text. A caller creates
 * an instance, then chains fillWifi with a Context and fillCell with a SignalStrength, each of
 * which returns this. getSummary gives a compact numeric form, and toString gives a readable form
 * that also unpacks the IPv4 address. The copy constructor copies all six fields into a separate
 * instance.
 */
package com.alsaro.net;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkInfo2 {

	/**
	 * Wi-Fi supplicant state, or why it is not available.
	 */
	public String wifiState = "";
	
	/**
	 * The link speed in Mbps.
	 */
	public int linkSpeed = 0;

	/**
	 * Each configured network has a unique small integer ID, used to ID the access point.
	 */
	public int networkId = 0;

	/**
	 * 0..10
	 */
	public int signalLevel = 0;

	/**
	 * Packed IPv4 address as WifiManager reports it, with the first octet in the lowest byte;
	 * intToAddress unpacks it.
	 */
	public int ipAddress = 0; // ipv4
	
	public int cellSignal = 0;

	
	public NetworkInfo2() {
		super();
	}

	/**
	 * Example: speed 72, network id 3, level 7 and cell value 99 give 72:3-7/99.
	 */
	public String getSummary() {
		return "" + linkSpeed + ":" + networkId + "-" + signalLevel +  "/" + cellSignal;
	}

	public NetworkInfo2(NetworkInfo2 original) {
		super();
		this.wifiState = original.wifiState;
		this.linkSpeed = original.linkSpeed;
		this.networkId = original.networkId;
		this.signalLevel = original.signalLevel;
		this.ipAddress = original.ipAddress;
		this.cellSignal = original.cellSignal;
	}

	/**
	 * Stops at the first layer that is unavailable, records only the reason in wifiState, and
	 * leaves the numeric fields at their previous values.
	 */
	public NetworkInfo2 fillWifi(Context context) {
		WifiManager wifiManager = ((WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
		if (wifiManager == null) {
			this.wifiState = "NONE";
			return this;
		}

		if (!wifiManager.isWifiEnabled()) {
			this.wifiState = "OFF";
			return this;
		}

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			this.wifiState = "NOCONNECTION";
			return this;
		}

		SupplicantState supplicantState = wifiInfo.getSupplicantState();
		this.wifiState = (supplicantState != null) ? supplicantState.toString() : "NOTAVAILABLE";
		this.linkSpeed = wifiInfo.getLinkSpeed();
		this.networkId = wifiInfo.getNetworkId();
		int rssi = wifiInfo.getRssi();
		this.signalLevel = WifiManager.calculateSignalLevel(rssi, 11);  // 0..10
		this.ipAddress = wifiInfo.getIpAddress();
		return this;
	}


	public NetworkInfo2 fillCell(SignalStrength signalStrength) {
		if (signalStrength != null) {
			// This is the GSM signal value; 99 is also used when no reading is available.
			this.cellSignal = signalStrength.getGsmSignalStrength();
		}
		else
			this.cellSignal = 99;
		return this;
	}

	@Override
	public String toString() {
		InetAddress inetAddress = NetworkInfo2.intToAddress(this.ipAddress);
		return "Wifi: " + wifiState + ", " + linkSpeed + " Mbps, " + networkId + " id, " + signalLevel + " ss, " + ((inetAddress != null) ? inetAddress.toString() : "err") + " ip - Cell: " + cellSignal + " ss";
	}

	/**
	 * Reverses the low-byte-first packing: 0x0100A8C0 yields the bytes C0, A8, 00, 01, which is
	 * 192.168.0.1. getByAddress throws only for an illegal array length, so a four-byte array gets
	 * an address.
	 */
	public static InetAddress intToAddress(int addressInt) {
		byte[] addressByte = {	(byte)(addressInt & 0xff),
										(byte)(addressInt >> 8 & 0xff),
										(byte)(addressInt >> 16 & 0xff),
										(byte)(addressInt >> 24 & 0xff)};

		try {
			return InetAddress.getByAddress(addressByte);
		} catch (UnknownHostException e) {
			return null;
		}
	}

}
