/*
 * Defines a plugin group that gives each check-in entry an integer priority. Entry names are a
 * "CheckIn..." prefix, optionally followed by "/" and a package name. The constructor registers a
 * fixed table of names through putPlugin, laid out in bands: CN first-party, CN 2nd-party, CN
 * 3rd-party, CN NES, then EN first-, 2nd- and 3rd-party, each band at or below the one before. Two
 * entries sit above every band: the CN "pie" entry and the EN "play" entry. hasPlugin accepts any
 * "CheckIn" name, registered or not. getPluginPriority falls back to the base of a name's prefix,
 * so unlisted packages still land in their band.
 */
package com.jalvedex.checkin;

import com.jalvedex.service.PPYPluginGroupManager;
import com.jalvedex.utils.WeakArrayList;

public class PPYCheckinGroup  extends PPYPluginGroupManager.PPYPluginGroup {
  /**
   * Prefixes are matched with a trailing "/" in getPluginPriority, so a bare prefix such as
   * "CheckInCN" has a priority only through its registered entry in the constructor.
   */
  public static final String CHECKIN_EN_PREFIX  = "CheckInEN";
  public static final String CHECKIN_EN_2ND_PREFIX  = "CheckInEN2nd";
  public static final String CHECKIN_EN_3RD_PREFIX  = "CheckInEN3rd";
  public static final String CHECKIN_CN_PREFIX  = "CheckInCN";
  public static final String CHECKIN_CN_2ND_PREFIX  = "CheckInCN2nd";
  public static final String CHECKIN_CN_3RD_PREFIX  = "CheckInCN3rd";
  public static final String CHECKIN_CN_NES_PREFIX  = "CheckInCNNes";

  /**
   * Priority 33 is given only to the CN "pie" entry; the EN "play" entry is registered at 533,
   * above it.
   */
  private static final int MAX_PRIORITY = 33;
  /**
   * Band layout: each *_BASE is the priority an unregistered package under that prefix receives;
   * the bases step down by 500 from -467 to -3967, and EN_MAX_PRIORITY fills the -2467 slot
   * between the CN NES and EN first-party bases.
   */
  private static final int EN_MAX_PRIORITY = -2467;
  private static final int CN_1STPARTY_PRIORITY_BASE = -467;
  private static final int CN_2NDPARTY_PRIORITY_BASE = -967;
  private static final int CN_3RDPARTY_PRIORITY_BASE = -1467;
  private static final int CN_NES_PRIORITY_BASE = -1967;
  private static final int EN_1STPARTY_PRIORITY_BASE = -2967;
  private static final int EN_2NDPARTY_PRIORITY_BASE = -3467;
  private static final int EN_3RDPARTY_PRIORITY_BASE = -3967;

  /**
   * Static, so it is shared by all groups; each constructor adds its new instance before
   * registering any plugins.
   */
  private static WeakArrayList<PPYCheckinGroup> instanceRefs = new WeakArrayList<PPYCheckinGroup>();

  public PPYCheckinGroup(String name)
  {
    super(name);
    instanceRefs.add(this);
    
    // Registered at 533, the highest value in this table.
    putPlugin("CheckInEN/com.jalvedex.play", 533);
    
    putPlugin("CheckInCN/com.jalvedex.pie", MAX_PRIORITY);
    
    // The counter walks downward from the band base, so earlier listed packages get higher values:
    // papayamarketfree gets -467 and papayamarketBobble_hd, the eleventh, gets -477.
    int i = CN_1STPARTY_PRIORITY_BASE;
    putPlugin("CheckInCN/com.jalvedex.papayamarketfree", i--);
    putPlugin("CheckInCN/com.jalvedex.papayamarketfarm", i--);
    putPlugin("CheckInCN/com.jalvedex.papayamarketfarm1", i--);
    putPlugin("CheckInCN/com.jalvedex.papayamarketPapafish", i--);
    putPlugin("CheckInCN/com.jalvedex.papayamarketLinlink", i--);
    putPlugin("CheckInCN/com.jalvedex.papayamarketSLinlink", i--);
    putPlugin("CheckInCN/com.jalvedex.papayamarketparadise", i--);
    putPlugin("CheckInCN/com.jalvedex.papayamarketLander1", i--);
    putPlugin("CheckInCN/com.jalvedex.papayamarketLander", i--);
    putPlugin("CheckInCN/com.jalvedex.papayamarketMahjang", i--);
    putPlugin("CheckInCN/com.jalvedex.papayamarketBobble_hd", i--);
    
    
    // Bare prefix entries sit below their listed packages: "CheckInCN" at -567, "CheckInCN2nd" at
    // -1467 and "CheckInCN3rd" at -1967; the latter two equal the bases of the next bands.
    putPlugin("CheckInCN", CN_1STPARTY_PRIORITY_BASE - 100);
    putPlugin("CheckInCN2nd", CN_2NDPARTY_PRIORITY_BASE - 500);
    putPlugin("CheckInCN3rd", CN_3RDPARTY_PRIORITY_BASE - 500);
    
    // 29 NES packages take -1967 down to -1995; the last call passes i without decrementing since
    // no entry follows it.
    i = CN_NES_PRIORITY_BASE;
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.contra30life", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.technos4in1", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.adventureisland3in1", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.supermario4in1", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.circuscharlie", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.finalfight", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.tankallin1", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.nekketsusoccerleague", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.contra3", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.rivercityransomjp", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.chipndale", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.nekketsusoccerleague3", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.supercontra", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.ninjagaiden2in1", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.salamander", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.jackal", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.tank", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.tenchiwokuarau", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.streetchallenge", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.advlnd2", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.supermario3", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.contra", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.soreyukedaiundoukai", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.chipndale2", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.dunkheroes", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.rikikunio", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.tomy", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.drangonball", i--);
    putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.captaintsubasa", i);
    // Gets -2467, the same value EN_MAX_PRIORITY gives the EN "pieen" entry below.
    putPlugin("CheckInCNNes", CN_NES_PRIORITY_BASE - 500);
    
    putPlugin("CheckInEN/com.jalvedex.pieen", EN_MAX_PRIORITY);
    // 20 EN first-party packages take -2967 down to -2986, and the bare "CheckInEN" entry then
    // gets -3367.
    i = EN_1STPARTY_PRIORITY_BASE;
    putPlugin("CheckInEN/com.jalvedex.papayafree3", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaandroidfarm", i--);
    putPlugin("CheckInEN/com.jalvedex.papayafarm2012", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaandroidfarm_hd", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaFish_hd", i--);
    putPlugin("CheckInEN/com.jalvedex.papayapetparadise", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaFish", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaDiamond", i--);
    putPlugin("CheckInEN/com.jalvedex.papayafarm2011", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaandroidpet", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaandroidpark", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaBobble", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaBlackjack", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaandroidPoker", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaBobble_hd", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaChess", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaSLinlink_hd", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaFive", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaLinlink", i--);
    putPlugin("CheckInEN/com.jalvedex.papayaOthello", i);
    putPlugin("CheckInEN", EN_1STPARTY_PRIORITY_BASE - 400);
    
    // Gives -3967 here and -4467 below: the bare EN 2nd-party entry equals the EN 3rd-party base,
    // and the bare EN 3rd-party entry equals the fallback in getPluginPriority.
    putPlugin("CheckInEN2nd", EN_2NDPARTY_PRIORITY_BASE - 500);
    
    putPlugin("CheckInEN3rd", EN_3RDPARTY_PRIORITY_BASE - 500);
  }

  @Override
  public boolean hasPlugin(String plugin)
  {
    // Returns true for any name starting with "CheckIn", even one never registered, so such names
    // reach getPluginPriority and get a band value; null is rejected before either test.
    return (plugin != null) && ((super.hasPlugin(plugin)) || (plugin.startsWith("CheckIn")));
  }

  @Override
  public int getPluginPriority(String plugin)
  {
    int priority;
    // Each prefix is tested with its trailing "/", so "CheckInCN/" never matches "CheckInCN2nd/x"
    // and the order of the tests does not matter. CheckInCN3rd packages get the CN 3rd-party
    // base. A name with no matching prefix gets -4467.
    if (super.hasPlugin(plugin))
      priority = super.getPluginPriority(plugin);
    else if (plugin.startsWith(CHECKIN_CN_PREFIX+"/"))
      // Level 1 packages;
      priority = CN_1STPARTY_PRIORITY_BASE;
    else if(plugin.startsWith(CHECKIN_CN_2ND_PREFIX+"/"))
      // Level 2 packages;
      priority = CN_2NDPARTY_PRIORITY_BASE;
    else if(plugin.startsWith(CHECKIN_CN_3RD_PREFIX+"/"))
      // Level 3 packages;
      priority = CN_3RDPARTY_PRIORITY_BASE;
    else if(plugin.startsWith(CHECKIN_CN_NES_PREFIX + "/"))
      // Level NES packages;
      priority = CN_NES_PRIORITY_BASE;
    else if(plugin.startsWith(CHECKIN_EN_PREFIX+"/"))
      // Level 1 packages;
      priority = EN_1STPARTY_PRIORITY_BASE;
    else if(plugin.startsWith(CHECKIN_EN_2ND_PREFIX+"/"))
      // Level 2 packages;
      priority = EN_2NDPARTY_PRIORITY_BASE;
    else if(plugin.startsWith(CHECKIN_EN_3RD_PREFIX+"/"))
      // Level 3 packages;
      priority = EN_3RDPARTY_PRIORITY_BASE;
    else
        // Level 4 + packages
        priority = EN_3RDPARTY_PRIORITY_BASE - 500;
    // Registered names win over prefixes: "CheckInCN/com.jalvedex.pie" returns its stored 33, not
    // -467, while an unregistered "CheckInCN2nd/x" matches the second test and gets -967, above
    // the bare "CheckInCN2nd" entry at -1467.
    return priority;
  }
  
}
