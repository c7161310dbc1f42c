// Stand-in for the game platform SDK's parameters: named values, kept in the order given.
package cn.uc.gamesdk.param;

import java.util.LinkedHashMap;

public class SDKParams extends LinkedHashMap<String, Object> {
}
