package com.garmerex.android.sqzctrl;

import java.util.Comparator;
import java.util.Map;

class ServerManager$ChoiceComparator
  implements Comparator<Map>
{
  final ServerManager serverManager;

  ServerManager$ChoiceComparator(ServerManager manager)
  {
    this.serverManager = manager;
  }

  /**
   * Sorts by server, then by name. Servers are compared only when both items have one; otherwise
   * only names decide. A missing name throws NullPointerException.
   */
  public int compare(Map item1, Map item2) {
    int result;
    if ((item1.containsKey("server")) && (item2.containsKey("server"))) {
      String svr1 = (String)item1.get("server");
      String svr2 = (String)item2.get("server");
      result = svr1.compareTo(svr2);
      if (result != 0) return result;
    }

    String name1 = (String)item1.get("name");
    String name2 = (String)item2.get("name");
    result = name1.compareTo(name2);
    return result;
  }
}
