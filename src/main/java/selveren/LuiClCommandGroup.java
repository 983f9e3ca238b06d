/*
 * A named group that keeps an ordered list of commands. addCommand creates a command, appends it
 * and returns it so the caller can add its parameters.
 */
package selveren;

import java.util.ArrayList;

public class LuiClCommandGroup extends LuiClEvCo{
  public ArrayList<LuiClCommand> commandList =new ArrayList<LuiClCommand>();

  public LuiClCommandGroup(String pName) {
    super(pName);
  }

  public LuiClCommand addCommand(String pName) {
    LuiClCommand c = new LuiClCommand(pName);
    commandList.add(c);
    return c;
  }

  public void removeCommands(String pName) {
    boolean removed=true;
    // Each pass removes one match and restarts, so index shifts never skip an element and every
    // command with that name is removed; each command name must be non-null.
    while(removed) {
      removed=false;
      for(int i=0;i<commandList.size();i++) {
        if(commandList.get(i).name.equals(pName)) {
          commandList.remove(i);
          removed=true; break;
        }
      }
    }
  }
}
