// Stand-in for the map SDK (com.baidu.mapapi): a reverse-geocoded address.
package com.baidu.mapapi;

public class MKAddrInfo {
	public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();
}
