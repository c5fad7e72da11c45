// Stand-in for the map SDK (com.baidu.mapapi): the parts of a reverse-geocoded address.
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String district;
	public String street;
	public String streetNumber;
}
