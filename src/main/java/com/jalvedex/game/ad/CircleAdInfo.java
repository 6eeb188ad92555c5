/*
 * Plain record for one recommended ad; clicked starts false so the manager can keep re-delivering
 * it.
 */
package com.jalvedex.game.ad;

public class CircleAdInfo
{
  public boolean clicked;
  public String imgsrc;
  public String link;
  public String title;
  public int id;
  
  public CircleAdInfo()
  {
    this.clicked = false;
  }
}
