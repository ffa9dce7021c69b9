package com.mm.android.avnewnetsdk.entity.encodeconfig;

/**
 * A width and height in pixels; the size is the pixel count, used to order resolutions.
 */
public class Resolution {

	private int width;
	private int height;

	public Resolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getSize() {
		return width * height;
	}

	public boolean equals(int width, int height) {
		return this.width == width && this.height == height;
	}
}
