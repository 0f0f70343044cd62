package com.pelvivo.util;

public class Utils {
	// image name of a slot that has no picture of its own
	public static final String Default_imageName = "default.jpg";
}
