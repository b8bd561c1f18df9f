/*
 * Draws and drives the title menu and its side pages as a small state machine keyed on
 * screenState: -1 is the main list, 4 and 5 show scrollable help and credits text, 6 asks to
 * confirm leaving, 7 shows a full-screen image, and 2 is a network prompt. render draws from
 * screenState, menuIndex and scrollPage, and handleKey changes them. render also advances the
 * title animation and the subState that carries the text pages through clear, show and return.
 * Screen size, centre and the music flag come from static fields of GameCanvas.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen
{
    SpriteSheet menuSprite;
    MainMIDlet midlet;
    /**
     * -1 is the main menu; handleKey moves it to menuIndex or to a dialog state and back again.
     */
    int screenState = -1;
    /**
     * Never assigned in this class, so it stays 0 and always picks the same index sequence to
     * bound frameCounter.
     */
    int animFrame;
    int frameCounter = 0;
    /**
     * Selected item, kept in 0..6 by wrap-around in handleKey; 2 and 3 act at once, and any other
     * value becomes screenState.
     */
    int menuIndex;
    /**
     * Page phase for states 4 and 5: 0 clears the screen and moves to 1, 1 draws the page, and 2
     * (set by soft right) sends render back to the main menu.
     */
    int subState = 0;
    int spare = 0;
    Image moreGameImage;
    int scrollLimit;
    /**
     * Text page offset in 20-pixel steps: help allows 0..3, while credits is held at 0.
     */
    int scrollPage;
    boolean flag;
    TextWrapper helpTextView;
    TextWrapper creditsTextView;
    String helpString =
        "[Thao tác]/2 hoặc lên để: hướng lên/8 hoặc xuống để: xuống phía dưới/4 hoặc bên trái để: hướng bên trái/6 hoặc bên phải để: hướng bên phải/5 hoặc xác định để: xác định cùng công kích/0 để: giết/bên trái để: hệ thống menu/bên phải để: trở về/tiền tác dụng: mỗi 5000 tiền sẽ gia tăng một sinh mạng/trở về menu chính tự động lưu trữ tiến độ";
    String creditsString =
        "Trò chơi tên: mạt đời sân trường người cương chiến trường/vận doanh thương: Công ty Trò chơi Mẫu/Nhà cung cấp: Nhà phân phối Mẫu/Ver:1.0/hỗ trợ điện thoại:0000000000/hỗ trợ email:support@company.example";
    /**
     * Set whenever the sound option is toggled and never cleared in this class.
     */
    boolean soundToggled;

    public MenuScreen ( SpriteSheet menuSprite, MainMIDlet midlet )
    {
        this.midlet = midlet;
        this.menuSprite = menuSprite;
        // MIDP constants: system face, plain style, small size.
        Font font = Font.getFont(0, 0, 8);
        helpTextView = new TextWrapper(font);
        // Wrapping happens once here with the current GameCanvas.sw, so the screen width must
        // already be set before construction. Help wraps to sw - 20 pixels and credits to sw - 40.
        helpTextView.setText(helpString, GameCanvas.sw - 20, 0);
        creditsTextView = new TextWrapper(font);
        creditsTextView.setText(creditsString, GameCanvas.sw - 40, 0);
    }

    public void render ( Graphics graphics )
    {
        switch (screenState)
        {
            case -1:
                // The first call animates with frameCounter and the second draws frame 0 of index
                // 3 over it. All layers share the same anchor 30 pixels below centre.
                menuSprite.drawFrameAt(GameCanvas.ox, GameCanvas.oy + 30, 0, frameCounter, 0, graphics);
                menuSprite.drawFrameAt(GameCanvas.ox, GameCanvas.oy + 30, 3, 0, 0, graphics);
                // Advanced after drawing, so a sequence of length 4 shows frames 0,1,2,3 and then
                // wraps to 0.
                frameCounter += 1;
                if (frameCounter >= menuSprite.indexData[animFrame].length)
                {
                    frameCounter = 0;
                }
                // The highlight for menuIndex is drawn from index 2 when music is on and from
                // index 1 when it is off, so the sound setting shows in the menu art.
                if (GameCanvas.musicOn)
                {
                    menuSprite.drawFrameAt(GameCanvas.ox, GameCanvas.oy + 30, 2, menuIndex, 0, graphics);
                    break;
                }
                menuSprite.drawFrameAt(GameCanvas.ox, GameCanvas.oy + 30, 1, menuIndex, 0, graphics);

                break;
            case 2:
                // Black screen with white text; anchors 36 and 40 put the left and right soft-key
                // labels at the bottom corners, matching the soft-left and soft-right handling in
                // handleKey.
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.sw, GameCanvas.sh);
                graphics.setColor(16777215);
                graphics.drawString("Kết nối internet", GameCanvas.ox - 30, GameCanvas.oy - 8, 0);
                graphics.drawString("bạn muốn thoát trò chơi?", GameCanvas.ox - 40, GameCanvas.oy - 8 + 30, 0);
                graphics.drawString("Không", 0, GameCanvas.sh - 4, 36);
                graphics.drawString("Có", GameCanvas.sw, GameCanvas.sh - 4, 40);
                break;
            case 4:
                graphics.setColor(0);
                graphics.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
                graphics.fillRect(0, 0, GameCanvas.sw, GameCanvas.sh);
                // The first pass only clears the screen, so page content appears from the next
                // frame on.
                if (subState == 0)
                {
                    subState = 1;
                    break;
                }
                if (subState == 1)
                {
                    graphics.setColor(16777215);
                    graphics.drawString("Trở về", GameCanvas.sw, GameCanvas.sh - 4, 40);
                    menuSprite.drawFrame(GameCanvas.ox, GameCanvas.oy - 205, 4, 0, graphics);
                    graphics.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
                    // The text start moves up 20 pixels per page: page 0 starts at y 60 and page 3
                    // at y 0.
                    helpTextView.drawViewportAligned(graphics, GameCanvas.sw / 2, 60 - scrollPage * 20, 20, 60, GameCanvas.sh - 120, 1);
                    // Paging hints are drawn in blue (255); the last page shows only the up hint
                    // and the first only the down hint.
                    graphics.setColor(255);
                    if (scrollPage == 3)
                    {
                        graphics.drawString("Trang trên", 20, GameCanvas.sh - 24, 0);
                        break;
                    }
                    if (scrollPage == 0)
                    {
                        graphics.drawString("Trang dưới", GameCanvas.sw - 80, GameCanvas.sh - 24, 0);
                        break;
                    }
                    graphics.drawString("Trang trên", 20, GameCanvas.sh - 24, 0);
                    graphics.drawString("Trang dưới", GameCanvas.sw - 80, GameCanvas.sh - 24, 0);

                    break;
                }
                // Return path: scrollLimit and subState are reset so that reopening a page starts
                // again from the clear pass.
                if (subState == 2)
                {
                    scrollLimit = 0;
                    subState = 0;
                    screenState = -1;

                    break;
                }
                break;
            case 5:
                graphics.setColor(0);
                graphics.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
                graphics.fillRect(0, 0, GameCanvas.sw, GameCanvas.sh);
                if (subState == 0)
                {
                    subState = 1;
                    break;
                }
                if (subState == 1)
                {
                    graphics.setColor(16777215);
                    graphics.drawString("Trở về", GameCanvas.sw, GameCanvas.sh - 4, 40);
                    menuSprite.drawFrame(GameCanvas.ox, GameCanvas.oy - 205, 5, 0, graphics);
                    graphics.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
                    // Unlike help, the credits text is placed at x 15 with the last argument 0,
                    // and no paging hints are drawn.
                    creditsTextView.drawViewportAligned(graphics, 15, 60 - scrollPage * 20, 20, 60, GameCanvas.sh - 120, 0);
                    graphics.setColor(255);

                    break;
                }
                if (subState == 2)
                {
                    scrollLimit = 0;
                    subState = 0;
                    screenState = -1;

                    break;
                }
                break;
            case 6:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.sw, GameCanvas.sh);
                graphics.setColor(16777215);
                graphics.drawString("Xác nhận thoát", GameCanvas.ox - 30, GameCanvas.oy - 8, 0);
                graphics.drawString("Không", 0, GameCanvas.sh - 4, 36);
                graphics.drawString("Có", GameCanvas.sw, GameCanvas.sh - 4, 40);
                break;
            case 7:
                // The image is loaded by handleKey in state 6 before the switch to 7, so it is set
                // by the time this draws.
                graphics.drawImage(moreGameImage, 0, 0, 0);
                break;
        }
    }

    /**
     * Most branches change only state fields; only the link and exit choices call into the MIDlet.
     */
    public void handleKey ( int key )
    {
        switch (screenState)
        {
            case 1:
            case 3:
            default:
                break;
            case 2:
                if (key == GameCanvas.keySoftRight)
                {
                    midlet.exitApp();
                    break;
                }
                if (key == GameCanvas.keySoftLeft)
                {
                    screenState = -1;
                    break;
                }
                break;
            case -1:
                // Up and down wrap around the seven items: up from 0 gives 6, and down from 6
                // gives 0.
                if ((key == GameCanvas.key2) || (key == GameCanvas.keyUp))
                {
                    menuIndex -= 1;
                    if (menuIndex < 0)
                    {
                        menuIndex = 6;
                        break;
                    }
                    break;
                }
                if ((key == GameCanvas.key8) || (key == GameCanvas.keyDown))
                {
                    menuIndex += 1;
                    if (menuIndex > 6)
                    {
                        menuIndex = 0;
                        break;
                    }
                    break;
                }
                if ((key == GameCanvas.key5) || (key == GameCanvas.keyFire))
                {
                    // Toggling music leaves the menu in place; the next render switches the
                    // highlight art to match.
                    if (menuIndex == 3)
                    {
                        GameCanvas.musicOn = !GameCanvas.musicOn;
                        soundToggled = true;
                        break;
                    }
                    if (menuIndex == 2)
                    {
                        try
                        {
                            // The app exits after the request whether it returns or throws
                            // ConnectionNotFoundException.
                            midlet.platformRequest("http://games.example/more");
                        }
                        catch (ConnectionNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        midlet.exitApp();
                        break;
                    }
                    // Any other selection opens the state of the same number, such as 4 for help,
                    // 5 for credits and 6 for exit confirmation.
                    screenState = menuIndex;
                    break;
                }
                break;
            case 4:
            case 5:
                // Soft right leaves only while the page is showing. scrollPage is reset here so
                // the next visit starts at the top.
                if ((subState == 1) && (key == GameCanvas.keySoftRight))
                {
                    subState = 2;
                    scrollPage = 0;
                }
                // Down is clamped after incrementing: help stops at 3, and credits always falls
                // back to 0.
                if ((key == GameCanvas.keyDown) || (key == GameCanvas.key8))
                {
                    scrollPage++;
                    if ((screenState == 4) && (scrollPage > 3))
                    {
                        scrollPage = 3;
                    }
                    if ((screenState == 5) && (scrollPage > 0))
                    {
                        scrollPage = 0;
                    }
                }
                if ((key == GameCanvas.keyUp) || (key == GameCanvas.key2))
                {
                    scrollPage--;
                    // Up never goes below the first page.
                    if (scrollPage < 0)
                    {
                        scrollPage = 0;
                    }
                }
                break;
            case 6:
                if (key == GameCanvas.keySoftRight)
                {
                    // Confirming the exit loads the full-screen image shown in state 7.
                    moreGameImage = ImageUtil.createImage("/other/moreGame.png");
                    screenState = 7;
                    break;
                }
                if (key == GameCanvas.keySoftLeft)
                {
                    screenState = -1;
                    break;
                }
                break;
            case 7:
                if (key == GameCanvas.keySoftRight)
                {
                    midlet.exitApp();
                    break;
                }
                if (key == GameCanvas.keySoftLeft)
                {
                    // In state 7, soft left opens the link and then exits, while soft right exits
                    // at once.
                    try
                    {
                        midlet.platformRequest("http://games.example/more");
                    }
                    catch (ConnectionNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    midlet.exitApp();
                    break;
                }
                break;
        }
    }
}
