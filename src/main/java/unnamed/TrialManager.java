/*
 * Runs a trial gate driven by settings: setting 10 gives a server link and turns the gate on, 11 a
 * time limit in seconds and 12 a launch limit. The constructor counts launches in a persisted
 * one-byte record and starts on the status screen (state 1) once they are used up. updateMenu
 * builds three menus lazily, shows the one indexed by state, and turns a selection into either a
 * return of 4 (start timing, release the menus) or quitting the app. advanceTimer adds elapsed
 * time while timing and moves to state 1 past the limit; handleCommand lets callers reset the
 * state or jump to screen 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TrialManager implements Runnable {

  private String serverLink;
  private boolean active;
  private boolean linkEnabled;

  private int timeoutMillis;
  private int elapsedTime;
  private boolean timing;

  private int maxLaunches;
  private int launchCount;

  private Menu[] screens;
  private Menu currentScreen;

  private int state = 0;
  private boolean finished;

  public TrialManager() {
    serverLink = Text.getSetting(10);
    // Only the presence of setting 10 matters here; while it is absent the gate is off and most
    // methods return defaults at once.
    active = (serverLink != null);
    linkEnabled = !"nolink".equals(serverLink);
    String data;
    if ((data = Text.getSetting(11)) != null) {
      // The setting is in seconds, so "30" gives 30000 ms; an absent or zero value leaves
      // timeoutMillis at 0, which turns advanceTimer off.
      timeoutMillis = Integer.parseInt(data) * 1000;
    }
    if ((data = Text.getSetting(12)) != null) {
      maxLaunches = Integer.parseInt(data);
      // A zero limit skips the record entirely, so no launch is counted.
      if (maxLaunches != 0) {
        // persisted launch counter
        byte[] record;
        if ((record = Text.loadRecord("pc")) != null) {
          // The count is stored in a single byte, read back unsigned.
          launchCount = record[0] & 0xFF;
        } else {
          record = new byte[1];
        }
        // The counter is bumped and saved on every construction, so each launch is counted before
        // any menu is shown. It stops one past maxLaunches, so the byte never wraps back.
        record[0] = (byte) (launchCount = Math.min(launchCount + 1, maxLaunches + 1));
        Text.saveRecord("pc", record, 1);
        if (launchCount > maxLaunches) {
          state = 1;
        }
      }
    }
  }

  public final boolean handleCommand(int cmd) {
    if (!active) {
      return false;
    }
    switch (cmd) {
    case 2:
      Text.setEnabled(false);
      if (launchCount > maxLaunches) {
        state = 1;
      } else {
        state = 0;
      }
      return true;
    case 4:
      timing = false;
      // Stopping the timer keeps advanceTimer from pulling the user off screen 2.
      state = 2;
      return true;
    }
    return false;
  }

  public final int updateMenu(int event) {
    if (!active) {
      return 2;
    }
    if (finished) {
      return 0;
    }
    int ret = 0;
    if (screens == null) {
      String intro = Text.getText(323);
      String status;
      if (maxLaunches > 0) {
        // Shows launches left, this one included: with maxLaunches 5 and launchCount 3 this is 3;
        // once exhausted (count 6) it reads 0.
        intro = intro + "\\n" + Text.format(Text.getText(324), new String[] { (maxLaunches - launchCount + 1) + "" });
        if (launchCount > maxLaunches) {
          status = Text.getText(325);
        } else {
          status = Text.getText(326);
        }
      } else {
        status = Text.getText(326);
      }
      String notice;
      if (linkEnabled) {
        Text.registerButton(24, 292, null, 0);
        status += "\\n" + Text.getText(327);
        notice = Text.getText(328);
      } else {
        notice = Text.getText(329);
        status += "\\n" + notice;
      }
      screens = new Menu[3];
      String title = Text.getText(330);
      // -- screen 0
      screens[0] = AppMidlet.getInstance().createMenu();
      screens[0].setStyle(1, 2, 0);
      screens[0].setTitle(title, null);
      screens[0].addItem(1, 1, intro, null, 0);
      screens[0].addButton(1, 0);
      screens[0].setSize(Text.getWidth(), Text.getHeight());
      // -- screen 1
      screens[1] = AppMidlet.getInstance().createMenu();
      screens[1].setStyle(1, 2, 0);
      screens[1].setTitle(title, null);
      screens[1].addItem(1, 1, status, null, 0);
      if (linkEnabled) {
        screens[1].addButton(24, 0);
      }
      screens[1].addButton(6, 1);
      screens[1].setSize(Text.getWidth(), Text.getHeight());
      // -- screen 2
      screens[2] = AppMidlet.getInstance().createMenu();
      screens[2].setStyle(1, 2, 0);
      screens[2].setTitle(title, null);
      screens[2].addItem(1, 1, notice, null, 0);
      if (linkEnabled) {
        screens[2].addButton(24, 0);
      }
      // Past the limit screen 2 offers only quitting (6); otherwise 5, which continues like button
      // 1.
      if (launchCount > maxLaunches) {
        screens[2].addButton(6, 1);
      } else {
        screens[2].addButton(5, 1);
      }
      screens[2].setSize(Text.getWidth(), Text.getHeight());
    }
    int[] msg;
    // On a state change the event is not passed to the new menu, so the input that caused the
    // switch cannot also select on it.
    if (currentScreen == null || (currentScreen != screens[state])) {
      currentScreen = screens[state];
      currentScreen.onEnter();
    } else if ((msg = currentScreen.handleInput(event)) != null) {
      // -- menu events handled here
      int selected = msg[1];
      if (selected == 1) {
        timing = true;
        ret = 4;
      } else if (selected == 24) {
        AppMidlet.openLink(serverLink);
        finished = true;
      } else if (selected == 5) {
        timing = true;
        ret = 4;
      } else if (selected == 6) {
        finished = true;
      }
    }
    // Dropping the menus makes the next call rebuild them from the current launchCount and state.
    if (ret != 0) {
      state = 0;
      Text.freeResources();
      screens = null;
      currentScreen = null;
    }
    // Opening the link and quitting both end the app; later calls then return 0 at once.
    if (finished) {
      try {
        AppMidlet.getInstance().destroyApp(false);
      } catch (Exception e) {
      }
    }
    return ret;
  }

  public final void paint(Graphics g) {
    if (!active) {
      return;
    }
    if (currentScreen != null) {
      currentScreen.render(g, 0, 0);
    }
  }

  public final void handlePointer(int x, int y) {
    if (!active || finished) {
      return;
    }
    if (currentScreen != null) {
      currentScreen.handlePointer(x, y);
    }
  }

  public final void run() {
  }

  public final void advanceTimer(int delta) {
    if (!timing || timeoutMillis == 0) {
      return;
    }
    elapsedTime += delta;
    // The test is strict, so with a 30000 ms limit an elapsed total of exactly 30000 keeps timing.
    if (elapsedTime > timeoutMillis) {
      state = 1;
      timing = false;
      AppMidlet.getInstance().showScreen(5);
    }
  }

  public final String getTitle() {
    if (!active) {
      return null;
    }
    return Text.getText(331);
  }

  public final int getStyle() {
    if (!active) {
      return 2;
    }
    return 4;
  }

}
