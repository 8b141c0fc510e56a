/*
 * Stand-in for an outside game-portal component (a "more games" page and an online score
 * board) that no package registry serves. It opens no connection: it shows one plain screen
 * saying what was asked, and its Back command hands the display back to the game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MenuScreen {

    private final Display display;
    private final GameCanvas canvas;

    /** Keeps the display and the game's canvas; nothing else. */
    public MenuScreen(Display display, GameCanvas canvas) {
        this.display = display;
        this.canvas = canvas;
    }

    /** The "more games" page for gameId. Takes the display and returns at once. */
    public void show(int gameId) {
        open("更多游戏", "游戏编号: " + gameId);
    }

    /** The score board entry for gameId with score. Takes the display and returns at once. */
    public void submitScore(int gameId, int score) {
        open("排行榜", "游戏编号: " + gameId + "\n分数: " + score);
    }

    private void open(String title, String text) {
        Form form = new Form(title);
        form.append(text + "\n(离线替身, 未联网)\n");
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // The game sets goToMenu before opening this screen and never clears it.
                GameCanvas.goToMenu = false;
                display.setCurrent(canvas);
            }
        });
        display.setCurrent(form);
    }
}
