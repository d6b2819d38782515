/*
 * Keeps the purchase and unlock state for five paid game modes, plus screen, font and
 * splash-drawing helpers, all as static members. initResources loads the images and, when Logo_FLD
 * loads, restores the unlock flags and SMS counters through loadRecord; saveRecord writes the same
 * 13-byte layout back. promptPurchase stores the chosen mode in currentMode and shows a priced
 * prompt through PromptScreen. sendOrderSms, onOrderCompleted, grantTrial and clearPending all
 * branch on that same currentMode, so it must be set first. The splash routines share the phase
 * counters and advance one step per call, so they are meant to be driven once per frame.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RegistrationManager
{
	//注册商品同模式对应
	public static int bonusCount = 0;
	/**
	 * Saved as byte 10 of the record; loadRecord treats only the value 1 as true.
	 */
	public static boolean unlocked    = false;
    /**
     * Number of messages needed per mode: onOrderCompleted unlocks a mode when its sent counter
     * equals this exactly, and promptPurchase shows limit minus sent as the remaining count.
     */
    public static int smsLimit1       = 2;				// 模式1短信发送总次数
    public static int smsLimit2       = 1;				// 模式2短信发送总次数
    public static int smsLimit3       = 2;				// 模式3短信发送总次数
    public static int smsLimit4       = 1;				// 模式4短信发送总次数
    public static int smsLimit5       = 1;				// 模式5短信发送总次数
    public static String priceText    = "2元/条（不含通讯费）"; // 价格描述
    /**
     * Saved as bytes 0 to 4 of the record; promptPurchase shows no dialog for a mode whose flag is
     * true.
     */
    public static boolean mode1Unlocked    = false;				// 模式1是否已解锁
    public static boolean mode2Unlocked    = false;				// 模式2是否已解锁
    public static boolean mode3Unlocked    = false;				// 模式3是否已解锁
    public static boolean mode4Unlocked    = false;				// 模式4是否已解锁
    public static boolean mode5Unlocked    = false;				// 模式5是否已解锁
	/**
	 * Cleared by grantTrial and clearPending; these flags are not part of the saved record, so
	 * they start false on every run.
	 */
	public static boolean pendingMode1 = false; //模式1待处理标志
	public static boolean pendingMode2 = false; //模式2待处理标志
	public static boolean pendingMode3 = false; //模式3待处理标志
	public static boolean pendingMode4 = false; //模式4待处理标志
	public static boolean pendingMode5 = false; //模式5待处理标志
	/**
	 * Set by clearPending when the prompt for mode 2 or 3 is left.
	 */
	public static boolean resumeFlag  = false; //取消购买模式2、3后置位
	
	static
	{
		// 试玩版及购买完成的说明文字（未被使用）
		String[] trialNotice = {"本游戏为试玩版游戏",
				"试玩后可自行选择", "购买该游戏。",
				"您尚未购买。", "购买一次，付款6元。",
				"(无月租，不含通信费，",
				"需发送3条短信)",
				"即可获得完整版游戏。", "永久使用，",
				"不再收取任何费用。", "如有任何疑问，",
				"请与ACME客服联系，", "电话：010-55550199",
				"邮箱：sms@publisher.example"};
		String[] purchasedNotice = {"感谢您的购买！",
				"本游戏已转为完整版游戏",
				"可永久使用，", "不再收取任何费用。",
				"如有任何疑问，", "请与ACME客服联系，",
				"电话：010-55550199", "邮箱：sms@publisher.example"};
	}
	
	/**
	 * Assigned as a side effect inside the headerHeight initializer, so it is false until that
	 * initializer runs.
	 */
	private static boolean smallScreen;
        
	/**
	 * Static initializers run in textual order, so these two are set before the layout fields
	 * below read them.
	 */
	public static final int screenWidth  = DeviceInfo.getWidth();
	public static final int screenHeight = DeviceInfo.getHeight();
    	
	/**
	 * Two fixed layouts keyed on a 128-pixel width. Example at 128x160: header 52, gap
	 * (160-52-50)/3 = 19, buttonY 52+38 = 90; at 176x208: header 77, gap (208-77-64)/3 = 22,
	 * buttonY 77+44 = 121.
	 */
	private static int headerHeight  	        = (smallScreen = (RegistrationManager.screenWidth == 128)) ? 
                                                    52 : 77,																	// 头部区域高度
                       bodyHeight                = smallScreen ? 79 : 116,													// 中间区域高度
                       footerHeight              = smallScreen ? 37 : 54,														// 底部区域高度
                       buttonGap                 = (RegistrationManager.screenHeight - headerHeight - (RegistrationManager.smallScreen ? 50 : 64)) / 3,			// 按钮间距
                       buttonY                   = headerHeight + (buttonGap << 1);	// 按钮 Y 坐标
    /**
     * Step of the splash state machine shared by drawFldSplash and drawDlSplash; each call moves
     * it by at most one step.
     */
    private static int phase         = 0;
    private static int phaseTimer;
    /**
     * drawFldSplash leaves this at 60 when it finishes; only drawDlSplash sets it back to 0.
     */
    private static int phaseFrames             = 0;																	// 相位帧计数
    
    public static Font font;
    private static int fontLineHeight;// 当前字体行高
    static
    {
        // 选择高度最接近 18 像素的系统字体
        int targetHeight=18;
        // Measures the three system sizes and keeps the one whose height is nearest 18 pixels; the
        // strict comparison lets the smaller size win a tie. Example: heights 15, 19, 23 give
        // differences 3, 1, 5, so SIZE_MEDIUM is chosen.
        int[] heights = new int[3];
        heights[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        heights[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        heights[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        int bestDiff = 100;
        int bestIndex = -1;
        for (int i = 0; i < heights.length; i++)
        {
            if (Math.abs(heights[i] - targetHeight) < bestDiff)
            {
                bestIndex = i;
                bestDiff = Math.abs(heights[i] - targetHeight);
            }
        }
        // If no difference was below 100, bestIndex stays -1 and this falls through to SIZE_LARGE.
        int fontSize = bestIndex == 0 ? Font.SIZE_SMALL
                : bestIndex == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        // Two pixels of spacing are added; drawLogo uses this value as the height of its top and
        // bottom bars.
        fontLineHeight = font.getHeight() + 2;
    }
    
    public static Image dlLogo          = null;																			// Logo_DL 图片
    public static Image fldLogo       = null;				// 游戏 logo 图片
	private static Image mapImage      = null;																	// 游戏地图图片
	public static Image titleImage = null;																	// 标题图片
    public static boolean menuEnabled                       = true;
    public static boolean musicEnabled                      = true;
    public static boolean debugMode            = false;
    public static boolean exitRequested     = false;
    public static int  pendingAction                        = 0;				// 待执行的操作
    /**
     * Each cooldown starts at the same large value that resetCooldowns restores.
     */
    public static int   cooldown1      = 268435455;
    public static int   cooldown2      = 268435455;
    public static int   cooldown3      = 268435455;
    public static int   cooldown4      = 268435455;
    public static int   cooldown5      = 268435455;
    /**
     * Top edge of the bottom-corner labels, 20 pixels above the screen bottom.
     */
    private static int   textBaseY                   = screenHeight - 18 - 2;																	// 标签文字基准 Y 坐标
    public static int  selectedItem                = -1;
    public static int   menuIndex;
    public static int   selectedLevel                  = 1;
    public static String   infoText1;
    public static String   infoText2;
    public static String   infoText3;
	
    public static String gameTitle1 = "哆啦A梦-奇幻大冒险";
    public static String gameTitle2 = "西班牙奔牛-狂欢2009";
    public static String   gameDescription =  "哆啦A梦同名电影手游力作震撼来袭，带你进入奇幻魔法世界！免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
    public static String   statusText                  = "";
    public static String   companyText = "国际顶尖游戏开发商-示例工作室精心制作！西班牙万人狂欢节日盛会等你体验！免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
    public static String   messageText                   = "";
	
    /** 当前选中的模式 */
    public static int    currentMode                       = -1;																// 当前模式标识
   
    /** 单例实例引用 */
    public static RegistrationManager instance; 
    /** 购买提示对话框 */
    public static         PromptScreen    promptDialog;																	
    
    /**
     * Counters are saved as single bytes, so a value above 127 comes back negative after a save
     * and reload.
     */
    public static int smsSent1;	// 已发送短信条数1
    public static int smsSent2;// 已发送短信条数2
    public static int smsSent3;// 已发送短信条数3
    public static int smsSent4;// 已发送短信条数4
    public static int smsSent5;// 已发送短信条数5
    
    /**
     * Reads record 1 as 13 bytes in fixed order: five unlock flags, five SMS counts, unlocked,
     * bonusCount and DCWall.fullGame. Opening with create set to true makes an empty store on
     * first run; the else branch then runs and no field is changed, so the declared defaults stay
     * in force.
     */
    private static void loadRecord()
    {
    	try
    	{
        	byte[] temp = new byte[13];
            RecordStore rs=RecordStore.openRecordStore("BubblePopperDeluxe_reg", true);
            if(rs.getNumRecords()>0)
            {
                byte[] record=rs.getRecord(1);
                int i=0;
                // Any nonzero byte counts as unlocked here, while the last two flags below need
                // exactly 1; saveRecord writes only 0 or 1, so both read its records the same way.
                mode1Unlocked = record[i++] != 0;
                mode2Unlocked = record[i++] != 0;
                mode3Unlocked = record[i++] != 0;
                mode4Unlocked = record[i++] != 0;
                mode5Unlocked = record[i++] != 0;
                smsSent1 = record[i++];
                smsSent2 = record[i++];
                smsSent3 = record[i++];
                smsSent4 = record[i++];
                smsSent5 = record[i++];
                unlocked = record[i++] == 1;
                bonusCount = record[i++];
                DCWall.fullGame = record[i++] == 1;
            }
            else
            {
                int i = 0;
                temp[i++] = 0;
                temp[i++] = 0;
                temp[i++] = 0;
                temp[i++] = 0;
                temp[i++] = 0;
                temp[i++] = 0;
                temp[i++] = 0;
                temp[i++] = 0;
                temp[i++] = 0;
                temp[i++] = 0;
                temp[i++] = 0;
                temp[i++] = 0;
                temp[i++] = 1;
            }
            rs.closeRecordStore();
    	}
    	catch(RecordStoreException e)
    	{
    		// Store errors are only printed, and fields already read before the failure keep their
    		// new values.
    		e.printStackTrace();
    	}    			
    }    
    /**
     * Centres the map image when it is loaded; otherwise fills the screen yellow with black bars
     * one font line tall at the top and bottom.
     */
    public static void drawLogo(Graphics graphics)
	{
		if(mapImage != null)
		{
			graphics.drawImage(mapImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		else
		{
			graphics.setColor(0xffff00);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, fontLineHeight);
			graphics.fillRect(0, screenHeight - fontLineHeight, screenWidth, fontLineHeight);
		}
	}
    /**
     * 初始化注册管理器资源
     * <p>
     * 加载 logo、地图和标题图片，加载成功后读取存档，并创建单例与提示对话框。
     * </p>
     */
    public static void initResources()
    {
        // Guarded on fldLogo, so the images and save data load once; drawFldSplash later sets
        // fldLogo to null, and a call after that would load everything again.
        if(RegistrationManager.fldLogo==null)
        {
            // All four images share one try, so a failed load leaves that image and every later
            // one null while earlier ones stay loaded.
            try
            {
                RegistrationManager.dlLogo = Image.createImage("/Logo_DL.png");
                RegistrationManager.fldLogo = Image.createImage("/Logo_FLD.png");
        		mapImage = Image.createImage("/Map.png");	
        		titleImage = Image.createImage("/title.png");
            }
            catch(Exception e)
            {
            	System.out.println("LOGO picture is not exist");
            }
            // Save data is read only when Logo_FLD loaded.
            if(RegistrationManager.fldLogo!=null)
                loadRecord();
        }
        // The singleton and the dialog are created even when image loading failed.
        if (instance == null)
        {
            instance = new RegistrationManager();
        }
        if (promptDialog == null)
        {
            promptDialog = new PromptScreen();
        }
    }
    /**
     * 绘制 Logo_FLD 启屏
     * <p>
     * 显示约 60 帧后释放图片，并将相位设为 -100。
     * </p>
     */
    public static void drawFldSplash(Graphics graphics)
    {
        clearScreen(0, graphics);
        // Path is 0, 10, 1, 20, 2, then -100. Phase 1 starts its timer at 15 and leaves once it
        // drops below zero, which takes 16 frames. Phase 2 counts phaseFrames up to 60. Phases 0
        // and 10 show only the black screen.
        switch (phase)
        {
            case 0:
                phase = 10;
                break;
            case 10:
                phaseTimer = 15;
                phase = 1;
                break;
            case 1:
                graphics.drawImage(fldLogo, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                phaseTimer--;
                if (phaseTimer < 0)
                {
                    phase = 20;
                }
                break;
            case 20:
                graphics.drawImage(fldLogo, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                phase = 2;
                break;
            case 2:
                graphics.drawImage(fldLogo, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                phaseFrames++;
                if (phaseFrames == 60)
                {
                    // The image is released once it has been shown. Phase -100 matches no case, so
                    // later calls only clear the screen to black.
                    fldLogo = null;
                    System.gc();
                    phase = -100;                    
                }
                break;
            default:
                break;
        }
    }
    /**
     * 绘制 Logo_DL 启屏
     * <p>
     * 白底显示图片，约 60 帧后释放图片并重置相位。
     * </p>
     */
    public static void drawDlSplash(Graphics graphics)
    {
        clearScreen(0xffffff, graphics);
        // The logo is drawn before the phase check, so dlLogo must not be null when this is
        // called.
        graphics.drawImage(dlLogo, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        switch (phase)
        {
            // From 0 it jumps straight to phase 2, skipping the timer steps that phase 10 would
            // start.
            case 0:
                phase = 2;
                break;
            case 10:
                phaseTimer = 5;
                phase = 1;
                break;
            case 1:
                phaseTimer--;
                if (phaseTimer < 0)
                {
                    phase = 20;
                }
                break;
            case 20:
                phase = 2;
                break;
            case 2:
                phaseFrames++;
                if (phaseFrames == 60)
                {
                    dlLogo = null;
                    System.gc();
                    // Resetting phase and phaseFrames to 0 lets another splash sequence start from
                    // the beginning.
                    phase = 0;
                    phaseFrames = 0;
                }
                break;
            default:
                break;
        }
    }
    /**
     * Greedy line breaking. Each line starts at init characters and grows one character at a time
     * while a line one character longer still fits the width. Element 0 holds the line count and
     * elements 1 to n hold each line's length. init must be above zero. Every line except the last
     * has at least init characters, which is what the array size relies on. Lengths are stored as
     * bytes.
     */
    public static byte[] splitLines(String str, int width, int init)
    {
        int strLen = str.length();
        int size = init;
        int len = 0;
        int i = 0;
        byte[] arr = new byte[(strLen / init) + 2];
        for (; ;)
        {
            // Example with 10 characters, init 3, and room for 4 characters: lines of 4, 4 and 2
            // are produced and element 0 becomes 3.
            if (strLen > len + size)
            {
                if (font.substringWidth(str, len, size + 1) > width)
                {
                    i++;
                    arr[i] = (byte) size;
                    len += size;
                    size = init;
                }
                else
                {
                    size++;
                }
            }
            else
            {
                i++;
                arr[i] = (byte) (strLen - len);
                break;
            }
        }
        arr[0] = (byte) i;
        return arr;
    }
    /**
     * 清除屏幕
     * <p>
     * 用指定颜色填充整个屏幕并设置字体为信息字体。
     * </p>
     */
    private static void clearScreen(int color, Graphics graphics)
    {
    	// Also sets the shared font, so text drawn after a clear uses it.
    	graphics.setColor(color);
    	graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setFont(font);
    }
    /**
     * 绘制带描边的文字
     * <p>
     * 在文字四周绘制边框色文字，中间绘制前景色文字，实现描边效果。
     * </p>
     *
     * @param graphics        图形上下文对象
     * @param s               要绘制的文字内容
     * @param x               绘制位置 X 坐标
     * @param y               绘制位置 Y 坐标
     * @param anchor          锚点位置（Graphics.TOP、Graphics.LEFT 等）
     * @param foregroundColor 前景色（文字填充色）
     * @param outlineColor    边框色（文字描边色）
     */
    public static void drawOutlinedText(Graphics graphics, String s, int x, int y, int anchor, int foregroundColor, int outlineColor)
    {
        // Four copies offset by one pixel form the outline; the foreground copy goes last so it
        // covers their centre.
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(foregroundColor);
        graphics.drawString(s, x, y, anchor);
    }
    /**
     * 绘制左侧文字
     * <p>
     * 在屏幕左下角区域绘制左对齐文字，带固定颜色的描边效果。
     * </p>
     *
     * @param text            要绘制的文字
     * @param foregroundColor 前景色
     * @param borderColor     未使用
     * @param graphics        图形上下文对象
     */
    public static void drawLeftText(String text, int foregroundColor, int borderColor, Graphics graphics)
    {
        // The label is inset 6 pixels from the left edge, and the outline colour is a fixed
        // constant rather than the borderColor argument.
        int x = 6;
        int y = textBaseY;
        graphics.setColor(foregroundColor);
        drawOutlinedText(graphics, text, x, y, Graphics.TOP | Graphics.LEFT, foregroundColor, 147813);
    }
    /**
     * 绘制右侧文字
     * <p>
     * 在屏幕右下角区域绘制右对齐文字，带固定颜色的描边效果。
     * </p>
     *
     * @param s          要绘制的文字
     * @param foreground 前景色
     * @param border     未使用
     * @param graphics   图形上下文对象
     */
    public static void drawRightText(String s, int foreground, int border, Graphics graphics)
    {
    	// Mirrors drawLeftText: right-anchored 6 pixels from the right edge, with the same fixed
    	// outline colour.
    	int x =  screenWidth - 6;
        graphics.setColor(foreground);
        drawOutlinedText(graphics, s, x, textBaseY, Graphics.TOP | Graphics.RIGHT, foreground, 147813);
    }
	/**
     * 设置当前模式标识
     *
     * @param modeId 模式标识
     */
    public static void setCurrentMode(int modeId)
    {
        currentMode = modeId;
    }	
  
    /**
     * 根据模式构建并显示购买提示对话框
     * <p>
     * 为指定模式设置标题和描述，并调用 {@link PromptScreen#showPrompt(String, String)} 显示购买提示对话框。
     * 包含功能介绍、价格信息、短信发送进度和客服电话。
     * 已解锁的模式不会显示提示。
     * </p>
     *
     * @param modeId  模式 ID（1-5）
     * @return 是否显示了提示对话框
     */
    public static boolean promptPurchase(int modeId)
    {
            // currentMode is set before the switch, so even an unknown id replaces it; such an id
            // returns false without showing anything.
            currentMode = modeId;
            String title = "";
			String msg   = "";
			// Becomes true only for a known mode that is still locked, and the return value
			// reports exactly that.
			boolean showDialog = false;
			switch(modeId)
            {
                case 1:
                    if (!mode1Unlocked)
                    {
                    	title = "";
                        // Shows progress as sent and remaining. Example: limit 2 with 1 sent shows
                        // 1 sent and 1 still needed.
                        msg = new StringBuffer()
                        .append("全新的打砖块模式将带给你从未有过的新奇体验，邪恶的贪吃蛇Boss在关底等着你呢！只需资费4元，")
                        .append(priceText)
                        .append("还有更多意想不到的关卡等着你哦！")
                        .append("您已发送短信").append(smsSent1).append("条，还需发送").append(smsLimit1 - smsSent1).append("条。").append("客服电话:").append("020-55550100").toString();
                        showDialog = true;
                    }
					break;
                case 2:   
                    if (!mode2Unlocked)
                    {
                        // Unlike modes 1 and 3, the mode 2 text carries no sent-count progress.
                        msg = new StringBuffer().append("瞬间获得三十条生命,只需要资费2元，").append(priceText).append("，快来继续炫彩挑战吧！").append("客服电话:").append("020-55550100").toString();
                        title = "";
                        showDialog = true;
                    }
					break;
                case 3:
                    if (!mode3Unlocked)
                    {
                    	title = "";
                    	
                        msg = new StringBuffer().append("获得无限次复活，只需资费4元，").append(priceText).append("，资费后本模式不再进行收费，")
                        .append("快来继续炫彩挑战吧！")
                        .append("你已发送 ").append(smsSent3)
                        .append("条,还需发送")
                        .append(smsLimit3 - smsSent3)
                        .append("条。")
                        .append("客服电话:").append("020-55550100").toString();
                        showDialog = true;
                    }
					break;
                case 4:
                    if (!mode4Unlocked)
                    {
                        title = "";
                        msg = new StringBuffer()
                        .append("身为打砖块牛人的你是不是已经找不到挑战的方向呢？限时模式可以让你过把瘾。只需资费2元,")
                        .append(priceText).append("共").append(smsLimit4).append("条，你已发送 ").append(smsSent4)
                        .append("条，资费后本模式不再进行收费。是男人就撑过100秒！")
                        .append("客服电话:").append("020-55550100").toString();
                        showDialog = true;
                    }
					break;
                case 5:
                    if (!mode5Unlocked)
                    {
                        title = "";
                        msg = new StringBuffer()
                        .append("想轻轻松松打砖块，痛痛快快玩个够，那就来试试无限模式吧！只需资费2元,").append(priceText)
                        .append("共").append(smsLimit5)
                        .append("条，你已发送 ").append(smsSent5)
                        .append("条,资费后本模式不再进行收费。无时间以及生命限制，让你一次爽个够！")
                        .append("客服电话:").append("020-55550100").toString();
                        showDialog = true;
                    }
					break;
                default:
                    return false;
            }
            if(showDialog)
            {
                promptDialog.showPrompt(title,msg);
            }
        return showDialog;
    }
    public static void sendOrderSms()
    {        
        // Destination and message body depend on currentMode, and modes 2 to 5 send the same body.
        // Mode 6 uses the other sendSms overload with the DCWall channel code and
        // PromptScreen.orderIndex plus one. Any other value sends nothing.
        switch (currentMode)
        {
            case 1:
                PromptScreen.smsSender.sendSms("106600000","J PRODUCT_CODE_1");
                break;
            case 2:
                PromptScreen.smsSender.sendSms("106600000","J PRODUCT_CODE_2");
                break;
            case 3:
                PromptScreen.smsSender.sendSms("106600000","J PRODUCT_CODE_2");
                break;
            case 4:
                PromptScreen.smsSender.sendSms("106600000","J PRODUCT_CODE_2");
                break;
            case 5:
                PromptScreen.smsSender.sendSms("106600000","J PRODUCT_CODE_2");
                break;
            case 6:
            	PromptScreen.smsSender.sendSms(DCWall.getChannelCode(), 2, 103698, 5, 0, PromptScreen.orderIndex+1,95,"N73");
                break;
        }
    }
    public static void saveRecord()
    {
    	try
    	{
        	// The byte order must match loadRecord exactly; moving one field shifts every field
        	// after it.
        	byte[] temp = new byte[13];
        	int i = 0;
            temp[i++] = (byte) (mode1Unlocked ? 1 : 0);
            temp[i++] = (byte) (mode2Unlocked ? 1 : 0);
            temp[i++] = (byte) (mode3Unlocked ? 1 : 0);
            temp[i++] = (byte) (mode4Unlocked ? 1 : 0);
            temp[i++] = (byte) (mode5Unlocked ? 1 : 0);
            temp[i++] = (byte) smsSent1;
            temp[i++] = (byte) smsSent2;
            temp[i++] = (byte) smsSent3;
            temp[i++] = (byte) smsSent4;
            temp[i++] = (byte) smsSent5;
            temp[i++] = (byte) (unlocked ? 1 : 0);
            temp[i++] = (byte) bonusCount;
            temp[i++] = (byte) (DCWall.fullGame ? 1 : 0);
            // The store is deleted and recreated so that the single record is always record 1,
            // which loadRecord reads. The store must already exist and be closed, or the delete
            // throws into the catch and nothing is written.
            RecordStore.deleteRecordStore("BubblePopperDeluxe_reg");
        	RecordStore rs=RecordStore.openRecordStore("BubblePopperDeluxe_reg", true);
            rs.addRecord(temp,0,temp.length);
            rs.closeRecordStore();
    	}
    	catch(RecordStoreException e)
    	{
    		e.printStackTrace();
    	}    	    	
    }
    
    /**
     * 订购完成后更新模式解锁状态
     * <p>
     * 根据当前模式和短信发送进度更新解锁状态。
     * 当短信发送达到上限时解锁对应模式，然后保存存档。
     * </p>
     */
    public static void onOrderCompleted()
    {
        // A mode unlocks only when its sent count equals its limit. Every known mode saves either
        // way, so partial progress is kept.
        switch (currentMode)
        {
            case 1:
				if(smsSent1 == smsLimit1)
                {
    				mode1Unlocked = true;
					// The achievement array may not exist yet, so it is written only when present.
					if(DCWall.achievementDone != null)
					{
						DCWall.achievementDone[2] = true;
						DCWall.achievementDone[4] = true;
					}
                    DCWall.handleCommand();
                }
                saveRecord();
                break;
            case 2:
            if (smsSent2 == smsLimit2)
            {
    	        mode2Unlocked = true;
    	        if(DCWall.achievementDone != null)
    	        {
    		        DCWall.achievementDone[2] = true;
    		        DCWall.achievementDone[4] = true;
    	        }
    	        // Modes 2 and 3 also set the level limit and reset lives to 3 before handing
    	        // control back through DCWall.handleCommand.
    	        DCWall.lastLevelIndex = 30;
				GameState.levelLimit = 30;
    	        GameState.lives = 3;
			    DCWall.handleCommand();
	        }
	        saveRecord();
            break;
            case 3:
                if(smsSent3 == smsLimit3)
                {
                    mode3Unlocked = true;
                    if(DCWall.achievementDone != null)
                    {
                        DCWall.achievementDone[2] = true;
                        DCWall.achievementDone[4] = true;
                    }
                    DCWall.lastLevelIndex = 3;
                	GameState.levelLimit = 3;
                    GameState.lives = 3;
                    DCWall.handleCommand();
                }
                saveRecord();
                break;
            case 4:
            // Modes 4 and 5 only set the unlock flag, with no achievement or level changes.
            if(smsSent4 == smsLimit4)
                {                    
    				mode4Unlocked = true;
                }
				saveRecord();
                break;
            case 5:
                if(smsSent5 == smsLimit5)
                {                    
					mode5Unlocked = true;
                }
                saveRecord();
				break;
        }
     }
    
    /**
     * 直接解锁当前模式
     * <p>
     * 清除当前模式的待处理标志，解锁模式并保存存档。
     * </p>
     */
    public static void grantTrial()
    {
        // Unlocks the current mode without checking the SMS counters. Case 6 only sets
        // pendingAction to 3 and saves nothing.
        switch (currentMode)
        {
            case 1:
                mode1Unlocked = true;
                saveRecord();
                // Pending flags are not saved, so clearing this after saveRecord gives the same
                // stored data.
                pendingMode1 = false;
				break;
            case 2:
                pendingMode2 = false;
                mode2Unlocked = true;
                DCWall.lastLevelIndex = 30;
				GameState.levelLimit = 30;
                saveRecord();
                break;
            case 3:
                pendingMode3 = false;
                mode3Unlocked = true;
                DCWall.lastLevelIndex = 3;
				GameState.levelLimit = 3;
                saveRecord();
                break;
            case 4:
                pendingMode4 = false;
    			mode4Unlocked = true;
				saveRecord();
                break;
            case 5:
                pendingMode5 = false;
				mode5Unlocked = true;
                saveRecord();
                break;
            case 6:
				pendingAction = 3;
                break;
        }
    }
    
    /**
     * 从提示对话框返回后处理
     * <p>
     * 退出提示对话框时，清除对应模式的等待状态。
     * </p>
     */
    public static void clearPending()
    {
        // Modes 1, 4 and 5 return through DCWall.setUpdateFlag(1) and pushScreen(2), and mode 1
        // also zeroes bestScore. Modes 2 and 3 set resumeFlag and pendingAction 4 instead.
        switch (currentMode)
        {
            case 1:
            	DCWall.setUpdateFlag(1);
            	DCWall.pushScreen(2);
    			DCWall.bestScore = 0;
                pendingMode1 = false;
                break;
            case 2:
				pendingMode2 = false;
				resumeFlag = true;
				pendingAction = 4;
				// Id 7 matches no case in promptPurchase, so no dialog is shown. The call only
				// sets currentMode to 7, after which these switch-based handlers do nothing.
				promptPurchase(7);
				break;
            case 3:
				pendingMode3 = false;
				resumeFlag = true;
				pendingAction = 4;
				promptPurchase(7);
				break;
            case 4:
				DCWall.setUpdateFlag(1);
				DCWall.pushScreen(2);
    			pendingMode4 = false;
				break;
            case 5:
				DCWall.setUpdateFlag(1);
				DCWall.pushScreen(2);
    			pendingMode5 = false;
				break;
            case 6:
				pendingAction = 3;
                break;
        }
    }
    
    /**
     * 刷新提示对话框
     * <p>
     * 刷新当前显示的提示对话框内容。
     * </p>
     */
    public static void refreshDialog()
    {
        PromptScreen.refresh();
    }
    
    /**
     * 重置所有冷却状态
     * <p>
     * 将所有模式的冷却次数重置为初始值。
     * </p>
     */
    public static void resetCooldowns()
    {
        // Restores the same value the cooldown fields are declared with.
        cooldown1 = 268435455;
        cooldown2 = 268435455;
        cooldown3 = 268435455;
        cooldown4 = 268435455;
        cooldown5 = 268435455;
    }
    /**
     * 获取下一个选项索引
     * <p>
     * 在 5 个选项之间向后移动一项，到达末尾时回到起始位置。
     * </p>
     *
     * @param current 当前索引
     * @param row     未使用
     * @param wrap    未使用
     * @return 下一个索引值
     */
	public static int nextIndex(int current, int row, boolean wrap)
    {
        // Cycles through 0 to 4, so 4 goes to 0. row and wrap are ignored. Only the upper bound is
        // checked, so -3 gives -2.
        int index = current;
        index++;
        if (index >= 5)
        {
            index = 0;
        }
        return index;
	}
    /**
     * 获取上一个选项索引
     * <p>
     * 在 5 个选项之间向前移动一项，到达起始时回到末尾。
     * </p>
     *
     * @param current 当前索引
     * @param row     未使用
     * @param wrap    未使用
     * @return 上一个索引值
     */
    public static int previousIndex(int current, int row, boolean wrap)
    {
        // 0 goes to 4. Only the lower bound is checked, so 7 gives 6.
        int index = current;
        index--;
        if (index < 0)
        {
            index = 4;
        }
        return index;
    }
    /**
     * 查找换行位置
     * <p>
     * 返回从文本开头起能放入指定宽度的字符数。
     * </p>
     *
     * @param text  要测量的文本
     * @param width 可用宽度
     * @return 能放下的字符数
     */
	public static int findBreakIndex(String text,int width)
	{
        // A string that fits whole returns its full length.
        if(font.stringWidth(text)<=width)
        {
            return text.length();
        }
		int len = text.length()-1;
        int w1;
        int w2;
        int i=0;
		// Returns the first i where the first i characters fit and i+1 do not. Example: 10-pixel
		// characters and width 25 give 2. A first character wider than the width alone gives 0.
		for(i = 0;i<text.length();i++)
		{
            w1 = font.substringWidth(text,0,i);
            w2 = font.substringWidth(text,0,i+1);
            if(w1<=width&&w2>width)
            {
                return i;
            }
		}

		// Reached only when no prefix length meets the test, such as with a negative width.
		return len;
    }
    /**
     * 返回使文本末尾部分能放入指定宽度的起始位置，整段放得下时返回 0。
     */
    public static int findLastBreak(String text, int width)
    {
        // Scans for the start of the longest tail that fits. substringWidth takes an offset and a
        // length, so w1 measures the tail starting at i and w2 the tail starting at i+1.
        if(font.stringWidth(text)<=width)
        {
            return 0;
        }
        int len = 0;

        int w1;
        int w2;
        for (int i = 0; i < text.length(); i++)
        {
            w1 = font.substringWidth(text, i, text.length()-i);
            w2 = font.substringWidth(text, i+1, text.length()-i-1);
            // Example: 10 characters at 10 pixels each with width 35. The tail from 6 is 40 pixels
            // and the tail from 7 is 30, so the result is 7, keeping the last 3 characters.
            if(w1>width&&w2<=width)
            {
                return (i+1);
            }
		}
		return len;
	}
}
