// Compile stand-in for AMap's location SDK (no served artifact holds it): MyBleService only declares a field of this type.
package com.amap.api.location;

public class LocationManagerProxy {
}
