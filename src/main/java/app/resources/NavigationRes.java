package app.resources;

import com.velsatro.scanner.R;

/**
 * Navigation graph resource IDs (res/xml: aapt v1 has no navigation type), read from the generated R.
 */
public final class NavigationRes {

  public static int directive_edit_graph = R.xml.directive_edit_graph;
  public static int directive_settings = R.xml.directive_settings;
  public static int setting_custom_shortcut = R.xml.setting_custom_shortcut;
  public static int detail_page = R.xml.detail_page;
  public static int launch_manage_graph = R.xml.launch_manage_graph;
}
