/*
 * Pairs a large-image path token with its z order for layered drawing.
 */
package com.jalvedex.avatar.model;

public class AvatarImageSrc 
{
	public String largePic;
	public int zcoordinate;
	public AvatarImageSrc(String pic, int z)
	{
		largePic = pic;
		zcoordinate = z;
	}
}
