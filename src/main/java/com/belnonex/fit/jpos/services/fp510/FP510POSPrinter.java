/*
 * Runs a JavaPOS receipt-printer service: it keeps the printer's properties, opens and resets the
 * port for a parallel, USB or serial link, and turns print calls into queued send entries.
 * connectPort must come after setLogger, because the logger is used without a null check.
 * makeThread must come after connectPort, and the print and query methods need the data thread
 * that makeThread creates. Each print call takes a snapshot of the current properties in an
 * EscapeAttribute and has the TokenConverter build a SendToken. The converter can hold the token
 * in its transaction or rotate buffer; otherwise the token is wrapped in a SendQueueData with a
 * fresh output ID and handed to the data thread. Synchronous calls poll until the entry completes,
 * set the state back to idle, and turn the entry's error status into a JposException.
 */
package com.belnonex.fit.jpos.services.fp510;

import com.belnonex.fit.jpos.util.fp510.BitmapReader;
import com.belnonex.fit.jpos.util.fp510.CommCloseThread;
import com.belnonex.fit.jpos.util.fp510.CommDevice;
import com.belnonex.fit.jpos.util.fp510.Converter;
import com.belnonex.fit.jpos.util.fp510.EscapeAttribute;
import com.belnonex.fit.jpos.util.fp510.IFP510Const;
import com.belnonex.fit.jpos.util.fp510.IPrinterConst;
import com.belnonex.fit.jpos.util.fp510.LogicalDevice;
import com.belnonex.fit.jpos.util.fp510.OSType;
import com.belnonex.fit.jpos.util.fp510.SendQueueData;
import com.belnonex.fit.jpos.util.fp510.SendToken;
import com.belnonex.fit.jpos.util.fp510.Token;
import com.belnonex.fit.jpos.util.fp510.TokenConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * FP510プリンタをJPOSサービスで制御するためのメインクラスです。
 */

public class FP510POSPrinter implements
                                JposConst,
                                POSPrinterConst,
                                IPrinterConst,
                                IFP510Const
{
  /**
   * Every path that logs uses this without a null check, including connectPort, makeThread,
   * stopThread and setLogo, so setLogger must be called before any of them.
   */
  private Logger _logger;

  /**
   * Stored by the constructor and handed only to the POSPrinterEventThread that makeThread
   * creates; this class never calls it directly.
   */
  private EventCallbacks _eventCallbacks = null;
  /**
   * Set by connectPort from CommDevice.getInstance, keyed by iD and kindOfDevice, or by
   * setCommDevice. The same device is passed to the data thread, and sendInitData and
   * checkHealthInternal use it directly.
   */
  private CommDevice _commdevice;
  /**
   * Created once in the constructor and kept for the object's lifetime. It holds the transaction
   * and rotate-print buffers, the QR error levels, the logo data and the 180-degree flags that
   * many methods query or change.
   */
  private TokenConverter _tokenCvr;
  /**
   * Overwritten by nearly every public operation through makeEscapeAttribute, so it only ever
   * holds the latest snapshot and must not be relied on between calls.
   */
  private EscapeAttribute _escAttr;
  /**
   * Both thread references stay null until makeThread and return to null after stopThread.
   * setFreezeEvents and setPowerNotify check for null, and setFlagWhenIdle catches the failure.
   * Print, clearOutput and firmware methods dereference them directly, so they need running
   * threads.
   */
  private POSPrinterEventThread _pe = null;
  private POSPrinterDataThread _pd = null;
  /**
   * A shared scratch buffer that convertBitmapToByteArray and setLogo reset before use. Each
   * result leaves through toByteArray, which returns a new array, so the mono and color planes
   * built one after the other do not overwrite each other.
   */
  private ByteArrayOutputStream _byteArray;
  
  /**
   * Its bPR1000 flag chooses the firmware file extension in updateFirmware and its bPR510II flag
   * narrows the bitmap number range in setBitmap. It is also passed unchanged to the data thread.
   */
  private LogicalDevice logicalDevice = null;

  /**
   * Set to 1, 2 or 3 by setRecLineChars and setInitRecLineChars, according to the position of the
   * chosen column count in recLineCharsList. The value 3 goes with a 16-dot line height and makes
   * getRecSidewaysMaxLines take 7 dots off the width.
   */
  private int      fontSizeNo;
  private boolean  isRotate;
  private int      recLineChars;
  private int      characterSet;
  private boolean  recLetterQuality;
  private int      recLinesToPaperCut;
  /**
   * Set to JPOS_S_BUSY before an entry is queued and to JPOS_S_IDLE after a synchronous wait ends
   * or connectPort succeeds. setFlagWhenIdle reads it to decide whether an idle event is due at
   * once.
   */
  private int      state;
  private int      powerState;
  private boolean  powerNotify;
  private boolean  freezeEvents;
  /**
   * Holds the last ID handed out. assignOutputID increments before returning, so starting from 1
   * the first queued entry gets 2.
   */
  private int      outputID;
  private boolean  coverOpen;
  private int      errorLevel;
  private int      errorStation;
  private String   errorString;
  private boolean  flagWhenIdle;
  private boolean  mapCharacterSet;
  private String   pageModeArea;
  private int      pageModeDescriptor;
  private String   pageModePrintArea;
  private int      pageModePrintDirection;
  private int      pageModeHorizontalPosition;
  private int      pageModeVerticalPosition;
  private int      pageModeStation;
  private boolean  inPageModePrint;
  private boolean  asyncMode;
  private boolean  recEmpty;
  private boolean  recNearEnd;
  private int      recLineHeight;
  private int      recLineSpacing;
  private int      recLineWidth;
  /**
   * Comma-separated column counts for the current paper. Several tables map it to a width in dots:
   * "53,64,80" gives 640, "48,57,72" gives 576, "42,51,64" gives 512, "36,43,54" gives 436,
   * "35,42,52" gives 420, "32,38,48" gives 384, and anything else gives 360. The two-entry forms
   * drop the third font.
   */
  private String   recLineCharsList;
  private int      recSidewaysMaxLines;
  private int      recSidewaysMaxChars;
  private int      rotateSpecial;
  private boolean  isInvertDrawerStatus;
  private int      sendTimeout;
  private int      smoothing;
  private boolean  isCapRec2Color;
  private int      powerOnNotify;
  private String   codePage;
  private boolean  isDataCompress;
  private int      printLevel;
  private boolean  isBlackMarkEnabled;
  private int      blackLevel;
  private int      printSpeed;
  private String   powerSave;
  private String   cuterMode;
  private String   bMFeedCut;
  private String   batchPrint;
  private String   processID;
  private boolean  pNESense;
  private String   serialNo;
  private int      iD;
  private boolean  isErrorCommandRecovery;
  private Date     _currentTime;
  
  /**
   * Chooses the branch in connectPort, disconnectPort and getUsbSerialNoList, and is passed to
   * CommDevice.getInstance and the data thread. A value that matches none of the three kinds makes
   * connectPort fail and disconnectPort do nothing.
   */
  private int kindOfDevice = G_DEVICE_SERIAL;
  /**
   * Milliseconds allowed for the USB reset handshake in connectPort, which otherwise uses
   * G_RESET_WAITTIME. It is copied to the data thread only when makeThread runs.
   */
  private int resetTimeout = 12000;

  /** 要求タイムアウト値 */
  public static final int REQTIMEOUT = 1000;

  /** USB1.1でのリセット待ち時間 */
  public static final int USB11_RESETWAIT =1000;

  /**
   * These Func flags are copied into every EscapeAttribute. printBarCode also reads Func2DBarcode
   * (0 rejects PDF417) and FuncDisableQR (non-zero rejects QR and MicroQR), and the column setters
   * read FuncFontC (0 limits the maximum to the two-entry lists).
   */
  private int   Func2DBarcode           =  1;
  private int   FuncPrintSpeedMax       =  9;
  private int   FuncPNESense            =  1;
  private int   FuncConvertKanji        =  1;
  private int   FuncFontC               =  1;
  private String DefaultFont            = "A";
  private int   FuncDisableQR           =  0;
  
  /**
   * コンストラクタ
   *
   * @param cb イベント通知先の参照
   * @param ld 論理デバイス
   */
  public FP510POSPrinter(EventCallbacks cb, LogicalDevice ld)
  {
    // The defaults agree with the "48,57,72" list: 48 columns in font 1, a 576-dot width, a 24-dot
    // line height and 30-dot spacing. pageModeArea uses the single-color height of 1662.
    logicalDevice = ld;
    fontSizeNo                = 1;
    isRotate                  = false;
    recLineChars              = 48;
    characterSet              = 998;
    recLetterQuality          = true;
    recLinesToPaperCut        = 4;
    state                     = 1;
    powerState                = 2000;
    powerNotify               = false;
    freezeEvents              = false;
    outputID                  = 1;
    coverOpen                 = false;
    errorLevel                = 1;
    errorStation              = 0;
    errorString               = "";
    flagWhenIdle              = false;
    mapCharacterSet           = true;
    pageModeArea              = "640,1662";
    pageModeDescriptor        = 15;
    pageModePrintArea         = "0,0,640,1662";
    pageModePrintDirection    = 0;
    pageModeHorizontalPosition = 0;
    pageModeVerticalPosition  = 0;
    pageModeStation           = 0;
    inPageModePrint           = false;
    asyncMode                 = false;
    recEmpty                  = false;
    recNearEnd                = false;
    recLineHeight             = 24;
    recLineSpacing            = 30;
    recLineWidth              = 576;
    recLineCharsList          = "48,57,72";
    recSidewaysMaxLines       = 19;
    recSidewaysMaxChars       = 69;
    rotateSpecial             = 1;
    isInvertDrawerStatus      = false;
    sendTimeout               = 0;
    smoothing                 = 1;
    isCapRec2Color            = false;
    powerOnNotify             = 0;
    codePage                  = "101,102,103,437,850,851,852,857,858,860,863,864,865,866,869,932,998,1250,1251,1252,28592,28597";
    isDataCompress            = false;
    printLevel                = 100;
    isBlackMarkEnabled        = false;
    blackLevel                = 100;
    printSpeed                = 9;
    powerSave                 = "S";
    cuterMode                 = "F";
    bMFeedCut                 = "E";
    batchPrint                = "D";
    processID                 = "S";
    pNESense                  = true;
    serialNo                  = "N";
    iD                        = 0;
    isErrorCommandRecovery    = true;
    _eventCallbacks           = cb;
    // The default characterSet is not passed to the converter here; only setCharacterSet forwards
    // a value, although every text conversion also receives characterSet as an argument.
    _tokenCvr                 = new TokenConverter();
    _byteArray                = new ByteArrayOutputStream();
  }

  /**
   * Logの有効無効を設定する
   *
   * @param log ログオブジェクト
   */
  public synchronized void setLogger(Logger log)
  {
    _logger = log;
  }

  /**
   * ドロワー状態（InvertDrawerStatus)を設定する
   *
   * @param value ドロワー状態
   */
  public synchronized void setInvertDrawerStatus(int value)
  {
    // Only 1 turns the flag on; every other value turns it off. The flag is read only by
    // makeThread, so changing it after the threads have started has no effect until they are
    // recreated.
    if(value == 1)
    {
      isInvertDrawerStatus = true;
    }
    else
    {
      isInvertDrawerStatus = false;
    }
  }

  /**
   * エラーコマンド回復(本メソッドでは常に有効にする)
   *
   * @param value 回復の有無
   */
  public synchronized void setErrorCommandRecovery(int value)
  {
    // The argument is not read; the flag is forced to true, and makeThread passes it to the data
    // thread.
    isErrorCommandRecovery = true;
  }

  /**
   * Reset完了待ちタイムアウト時間
   *
   * @param value リセット待ち時間(単位：ms)
   */
  public synchronized void setResetTimeout(int value)
  {
    // Read by the USB branch of connectPort, which waits this long for the port to go off after a
    // reset, and passed to the data thread by makeThread. To affect both, it must be set before
    // connectPort.
    resetTimeout = value;
  }

  /**
   * タイムアウト時間
   *
   * @param value タイムアウト時間
   */
  public synchronized void setTimeout(int value)
  {
    // Given to the USB CommDevice in connectPort and to the data thread in makeThread. A change
    // made after those calls does not reach either of them.
    sendTimeout = value;
  }

  /**
   * 印字スムージング
   *
   * @param value 印字スムージング状態
   */
  public synchronized void setSmoothing(int value)
  {
    // Copied into each EscapeAttribute. The converter then decides what it does.
    smoothing = value;
  }

  /**
   * 印字行スペーシング
   *
   * @param value 最小1ドット単位で指定可能
   */
  public synchronized void setRecLineSpacing(int value)
  {
    // Stores the raw dot value without the 16 to 127 range check and the line-height floor that
    // the two-argument overload applies.
    recLineSpacing = value;
  }

  /**
   * 2 色印字機能有無
   *
   * @param value 2 色印字機能の有無
   */
  public synchronized void setCapRec2Color(boolean value)
  {
    isCapRec2Color = value;
  }

  /**
   * 2 色印字機能有無
   *
   * @return 2 色印字機能の有無
   */
  public synchronized boolean getCapRec2Color()
  {
    return isCapRec2Color;
  }


  /**
   * 電源ON通知・レディー通知
   *
   * @param value 電源ON通知・レディー通知の値
   */
  public synchronized void setPowerOnNotify(int value)
  {
    // Stored only; no method here reads it.
    powerOnNotify = value;
  }

  /**
   * ブラックマーク設定
   *
   * @param value ブラックマークの設定
   */
  public synchronized void setBlackMarkEnabled(boolean value)
  {
    // Read only by makeThread, which passes it to the data thread's constructor, so it must be set
    // before the threads start.
    isBlackMarkEnabled = value;
  }

  /**
   * 文字コードページ
   *
   * @param value 文字コードページ
   */
  public synchronized void setCodePage(String value)
  {
    codePage = value;
  }


  /**
   * 文字コードページ
   *
   * @return 文字コードページ
   */
  public synchronized String getCodePage()
  {
    return codePage;
  }

  /**
   * データ圧縮印字モード
   *
   * @param value データ圧縮印字モードの状態
   */
  public synchronized void setDataCompress(boolean value)
  {
    isDataCompress = value;
  }

  /**
   * 印字濃度
   *
   * @param value 印字濃度の値
   */
  public synchronized void setPrintLevel(int value)
  {
    printLevel = value;
  }

  /**
   * 黒マークの印字濃度設定
   *
   * @param value 印字濃度の値
   */
  public synchronized void setBlackLevel(int value)
  {
    blackLevel = value;
  }

  /**
   * 印字速度
   *
   * @param value 印字速度の値
   */
  public synchronized void setPrintSpeed(int value)
  {
    printSpeed = value;
  }

  /**
   * 電源OFF制御の状態
   *
   * @param value 電源OFF制御の状態
   */
  public synchronized void setPowerSave(String value)
  {
    powerSave = value;
  }

  /**
   * カッターモード
   *
   * @param value カッターモード
   */
  public synchronized void setCuterMode(String value)
  {
    cuterMode = value;
  }

  /**
   * BMフィードカット状態
   *
   * @param value BMフィードカット状態
   */
  public synchronized void setBMFeedCut(String value)
  {
    bMFeedCut = value;
  }

  /**
   * 一括印字
   *
   * @param value 一括印字の状態
   */
  public synchronized void setBatchPrint(String value)
  {
    batchPrint = value;
  }

  /**
   * 電子ジャーナル個体ID印字
   *
   * @param value 個体ID印字の状態
   */
  public synchronized void setProcessID(String value)
  {
    processID = value;
  }

  /**
   * 未受け取りセンサ/PNEの有無
   *
   * @param value 文字列値(「D」のとき無効)
   */
  public synchronized void setPNESense(String value)
  {
    // Only the exact string "D" disables the sensor; any other text, including "d", enables it. A
    // null argument throws NullPointerException from equals.
    if(value.equals("D"))
    {
      pNESense = false;
    }
    else
    {
      pNESense = true;
    }
  }

  /**
   * 未受け取りセンサ/PNEの有無
   *
   * @return 未受け取りセンサ/PNEの有無
   */
  public synchronized boolean getCapRecNearEndSensor()
  {
    return pNESense;
  }

  /**
   * シリアル番号設定
   *
   * @param value シリアル番号設定の値
   */
  public synchronized void setSerialNo(String value)
  {
    serialNo = value;
  }

  /**
   * ID番号設定
   *
   * @param value ID番号の値
   */
  public synchronized void setID(int value)
  {
    iD = value;
  }

  /**
   * 使用するプリンタの接続種類
   *
   * @param value プリンタの接続種類の値
   */
  public synchronized void setKindOfDevice(int value)
  {
    kindOfDevice = value;
  }

  /**
   * 電源の状態をセット
   *
   * @param value 電源の状態の値
   */
  public synchronized void setPowerState(int value)
  {
    powerState = value;
  }

  /**
   * 電源の状態を取得
   *
   * @return 電源の状態の値
   */
  public synchronized int getPowerState()
  {
    return powerState;
  }

  /**
   * カバー状態
   *
   * @param value カバー状態
   */
  public synchronized void setCoverOpen(boolean value)
  {
    coverOpen = value;
  }

  /**
   * カバー状態
   *
   * @return カバー状態
   */
  public synchronized boolean getCoverOpen()
  {
    return coverOpen;
  }

  /**
   * 文字の種類を設定
   *
   * @param value 実装されている文字の種類に一致するフォントの選択
   */
  public void setCharacterSet(int value)
  {
    // Not synchronized, unlike most other setters. The value goes both to this field, which later
    // reaches text conversions as an argument, and to the token converter's own copy.
    characterSet = value;
    _tokenCvr.setCharacterSet(value);
  }


  /**
   * 文字の種類を取得
   *
   * @return  実装されている文字の種類
   */
  public int getCharacterSet()
  {
    return characterSet;
  }

  /**
   * 文字の印字品質を設定
   *
   * @param value 文字品質の選択
   */
  public void setRecLetterQuality(boolean value)
  {
    recLetterQuality = value;
  }

  /**
   * 文字の印字品質を取得
   *
   * @return 文字品質の選択
   */
  public boolean getRecLetterQuality()
  {
    return recLetterQuality;
  }

  /**
   * Stateをセット
   *
   * @param value 状態
   */
  public synchronized void setState(int value)
  {
    state = value;
  }

  /**
   * Stateを取得
   *
   * @return 状態
   */
  public synchronized int getState()
  {
    return state;
  }

  /**
   * OutputIDを取得
   *
   * @return 出力のID
   */
  public int getOutputID()
  {
    return outputID;
  }

  /**
   * ErrorLevelを取得
   *
   * @return エラーレベル
   */
  public synchronized int getErrorLevel()
  {
    return errorLevel;
  }

  /**
   * ErrorStationを取得
   *
   * @return 失敗したステーション
   */
  public synchronized int getErrorStation()
  {
    return errorStation;
  }

  /**
   * ErrorStringを取得
   *
   * @return 追加ステータス
   */
  public synchronized String getErrorString()
  {
    return errorString;
  }

  /**
   * エラー状態を設定する。
   *
   * @param errorLv エラーレベルの変更
   * @param errorSt エラーが発生したステーション
   * @param errorStr エラーの為の追加情報
   */
  public synchronized void setErrorState(int errorLv, int errorSt, String errorStr)
  {
    // The three error properties are replaced together under the object's lock, so a synchronized
    // reader never sees a mix of old and new values.
    errorLevel = errorLv;
    errorStation = errorSt;
    errorString = errorStr;
  }

  /**
   * アイドル状態通知有無
   *
   * @param value アイドル状態通知有無
   */
  public synchronized void setFlagWhenIdle(boolean value)
  {
    // Does nothing when the value is unchanged. If it is enabled while the state is already idle,
    // an idle StatusUpdateEvent is queued at once and the flag stays false, so a later idle does
    // not fire again. In other cases the data thread gets the value. Before makeThread, the thread
    // fields are null; the NullPointerException is caught and the flag is just stored for
    // makeThread to pass on.
    if(flagWhenIdle != value)
    {
      try
      {
        if(value)
        {
          if(getState() == JPOS_S_IDLE)
          {
            // 既にアイドル状態なのでアイドル通知(1001)の状態更新イベントを発行
            StatusUpdateEvent e = new StatusUpdateEvent(this, PTR_SUE_IDLE);
            _pe.enQueue(e);
          }
          else
          {
            _pd.setFlagWhenIdle(value);
            flagWhenIdle = value;
          }
        }
        else
        {
          _pd.setFlagWhenIdle(value);
          flagWhenIdle = value;
        }
      }
      catch(Exception e)
      {
        flagWhenIdle = value;
      }
    }
  }

  /**
   * アイドル状態通知有無
   *
   * @return アイドル状態通知有無
   */
  public synchronized boolean getFlagWhenIdle()
  {
    return flagWhenIdle;
  }

  /**
   * 変換有無
   *
   * @return 変換有無
   */
  public synchronized boolean getMapCharacterSet()
  {
    return mapCharacterSet;
  }

  /**
   * 変換有無
   *
   * @param value 変換有無
   */
  public synchronized void setMapCharacterSet(boolean value)
  {
    mapCharacterSet = value;
  }

  /**
   * ページモード記述子
   *
   * @return 常に0
   */
  public synchronized int getPageModeDescriptor()
  {
    return 0;
  }

  /**
   * ページモード記述子
   *
   * @param value ページモード記述子
   */
  public synchronized void setPageModeDescriptor(int value)
  {
    // The descriptor is kept only while pageModeStation is 2; for any other station it is reset to
    // 0. The getter always reports 0 either way.
    if(pageModeStation == 2)
    {
      pageModeDescriptor = value;
    }
    else
    {
      pageModeDescriptor = 0;
    }
  }


  /**
   * 用紙幅に応じたページモード領域を設定する
   */
  public synchronized void setPageModeArea()
  {
    // Builds "width,height" from recLineWidth. A 2-color printer gets half the height, 831 instead
    // of 1662, so 576 dots becomes "576,831" or "576,1662". A width that is not one of the seven
    // listed leaves the old area unchanged.
    if(recLineWidth == 640)
    {
      if(isCapRec2Color)
        pageModeArea = "640,831";
      else
        pageModeArea = "640,1662";
    }
    else if(recLineWidth == 576)
    {
      if(isCapRec2Color)
        pageModeArea = "576,831";
      else
        pageModeArea = "576,1662";
    }
    else if(recLineWidth == 512)
    {
      if(isCapRec2Color)
        pageModeArea = "512,831";
      else
        pageModeArea = "512,1662";
    }
    else if(recLineWidth == 436)
    {
      if(isCapRec2Color)
        pageModeArea = "436,831";
      else
        pageModeArea = "436,1662";
    }
    else if(recLineWidth == 420)
    {
      if(isCapRec2Color)
        pageModeArea = "420,831";
      else
        pageModeArea = "420,1662";
    }
    else if(recLineWidth == 384)
    {
      if(isCapRec2Color)
        pageModeArea = "384,831";
      else
        pageModeArea = "384,1662";
    }
    else if(recLineWidth == 360)
    {
      if(isCapRec2Color)
        pageModeArea = "360,831";
      else
        pageModeArea = "360,1662";
    }
  }


  /**
   * ページモード領域
   *
   * @return 常に空文字列
   */
  public synchronized String getPageModeArea(int mapMode)
   {
    return "";
  }

  /**
   * ページモード印字領域
   *
   * @return 常に空文字列
   */
  public synchronized String getPageModePrintArea(int mapMode)
  {
    return "";
  }

  /**
   * ページモード印字領域をページモード領域全体に設定する
   */
  public synchronized void setPageModePrintArea()
  {
   // Prefixes the origin, so an area of "576,1662" gives "0,0,576,1662". Call it after
   // setPageModeArea so that it picks up the current width.
   pageModePrintArea = "0,0," + pageModeArea;
  }

  /**
   * ページモード印字領域
   *
   * @param value 印字領域
   * @param mapMode 計量モード
   * @exception JposException ステーションが不正な場合発生
   */
  public synchronized void setPageModePrintArea(String value, int mapMode)
            throws JposException
  {
    // Accepted only while pageModeStation is 2; any other station raises JPOS_E_ILLEGAL and leaves
    // the stored area unchanged.
    if(pageModeStation == 2)
    {
      // Parses the new four-field area and stores it converted to dots.
      int CommaIndexA = value.indexOf(",");
      // The value needs exactly three comma-separated integers. If a comma is missing, indexOf
      // returns -1 and substring throws; if a field is not a number, valueOf throws
      // NumberFormatException. Neither exception is caught here, and the stored area stays as it
      // was.
      int CommaIndexB = value.indexOf(",", CommaIndexA + 1);
      int CommaIndexC = value.indexOf(",", CommaIndexB + 1);

      int pageModeAreaA = Integer.valueOf(value.substring(0, CommaIndexA));
      int pageModeAreaB = Integer.valueOf(value.substring(CommaIndexA + 1, CommaIndexB));
      int pageModeAreaC = Integer.valueOf(value.substring(CommaIndexB + 1, CommaIndexC));
      int pageModeAreaD = Integer.valueOf(value.substring(CommaIndexC + 1));

      // Each field is converted separately from the caller's map mode into dots. The result is not
      // checked against pageModeArea, so an area larger than the page is stored as given.
      pageModeAreaA = Converter.convertToDot(pageModeAreaA, mapMode);
      pageModeAreaB = Converter.convertToDot(pageModeAreaB, mapMode);
      pageModeAreaC = Converter.convertToDot(pageModeAreaC, mapMode);
      pageModeAreaD = Converter.convertToDot(pageModeAreaD, mapMode);

      String propValue = Integer.toString(pageModeAreaA) + "," +
                         Integer.toString(pageModeAreaB) + "," +
                         Integer.toString(pageModeAreaC) + "," +
                         Integer.toString(pageModeAreaD);

      pageModePrintArea = propValue;
    }
    else
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                0,
                "setPageModePrintDirection:Illegal Value."
              );
    }
  }


  /**
   * ページモードの印字方向
   *
   * @return 常に0
   */
  public synchronized int getPageModePrintDirection()
  {
    return 0;
  }

  /**
   * ページモードの印字方向
   *
   * @param value ページモードの印字方向(1～4)
   * @exception JposException 不正な方向が指定された場合発生
   */
  public synchronized void setPageModePrintDirection(int value)
            throws JposException
  {
    // Only the values 1 to 4 are stored. Anything else raises JPOS_E_ILLEGAL and leaves the
    // previous direction in place.
    switch(value)
    {
      case 1:
      case 2:
      case 3:
      case 4:
        pageModePrintDirection = value;
        break;

      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                0,
                "setPageModePrintDirection:Illegal Value."
              );
    }
  }

  /**
   * PageModeHorizontalPosition
   * 水平方向のスタート位置
   *
   * @return 水平方向のスタート位置
   */
  public synchronized int getPageModeHorizontalPosition()
  {
    return pageModeHorizontalPosition;
  }

  /**
   * PageModeHorizontalPosition
   *
   * 水平方向のスタート位置
   *
   * @param value 水平方向のスタート位置
   */
  public synchronized void setPageModeHorizontalPosition(int value)
  {
      // Stores the value without conversion or range check, unlike the two-argument overload.
      pageModeHorizontalPosition = value;
  }

  /**
   * PageModeHorizontalPosition
   *
   * 水平方向のスタート位置
   * (座標をmapModeで指定した単位に変換)
   *
   * @param value 水平方向のスタート位置
   * @param mapMode 計量モード
   */
  public synchronized void setPageModeHorizontalPosition(int value, int mapMode)
            throws JposException
  {
    // The result must not exceed 0xFFFF (65535); a larger value is rejected before the field
    // changes. Negative results are not rejected.
    int propValue = Converter.convertDotWithMapMode(value, mapMode);
    /* プロパティ上限値チェック */
    if( propValue > 0xFFFF){
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                0,
                "setPageModeHorizontalPosition:Illegal Value."
              );
    }
    pageModeHorizontalPosition = propValue;
  }



  /**
   * PageModeVerticalPosition
   *
   * 垂直方向のスタート位置
   *
   * @return 垂直方向のスタート位置
   */
  public synchronized int getPageModeVerticalPosition()
  {
    return pageModeVerticalPosition;
  }

  /**
   * PageModeVerticalPosition
   * 垂直方向のスタート位置
   *
   * @param value 垂直方向のスタート位置
   */
  public synchronized void setPageModeVerticalPosition(int value)
  {
      // Stores the value without conversion or range check, unlike the two-argument overload.
      pageModeVerticalPosition = value;
  }

  /**
   * PageModeVerticalPosition
   * 垂直方向のスタート位置
   * (座標をmapModeで指定した単位で変換)
   *
   * @param value 垂直方向のスタート位置
   * @param mapMode 計量モード
   */
  public synchronized void setPageModeVerticalPosition(int value, int mapMode)
            throws JposException
  {
    // The same 0xFFFF upper limit applies as for the horizontal position; the field is unchanged
    // when the check fails.
    int propValue = Converter.convertDotWithMapMode(value, mapMode);
    /* プロパティ上限値チェック */
    if( propValue > 0xFFFF){
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                0,
                "setPageModeVerticalPosition:Illegal Value."
              );
    }
    pageModeVerticalPosition = propValue;
  }


  /**
   * PageModeStationを設定する
   *
   * @param value PageModeStation
   */
  public synchronized void setPageModeStation(int value)
  {
    pageModeStation = value;
  }

  /**
   * PageModeStationを取得する
   *
   * @return PageModeStation
   */
  public synchronized int getPageModeStation()
  {
    return pageModeStation;
  }

  /**
   * ページモード印刷状態フラッグを取得する
   *
   * @return ページモード印刷状態フラッグ
   */
  public synchronized boolean getInPageModePrint()
  {
    return inPageModePrint;
  }

  /**
   * ページモード印刷状態フラッグを設定する
   *
   * @param value ページモード印刷状態フラッグ
   */
  public synchronized void setInPageModePrint(boolean value)
  {
    inPageModePrint = value;
  }

  /**
   * 並行実行状態を設定する。
   *
   * @param value 並行実行状態フラッグ
   */
  public synchronized void setAsyncMode(boolean value)
  {
    asyncMode = value;
  }

  /**
   * 並行実行状態を取得する。
   *
   * @return 並行実行状態フラッグ
   */
  public synchronized boolean getAsyncMode()
  {
    return asyncMode;
  }

  /**
   * 用紙切れセンサの状態を設定する
   *
   * @param value 用紙切れ状態
   */
  public synchronized void setRecEmpty(boolean value)
  {
    recEmpty = value;
  }

  /**
   * 用紙切れセンサの状態を取得する
   *
   * @return 用紙切れ状態
   */
  public synchronized boolean getRecEmpty()
  {
    return recEmpty;
  }

  /**
   * ニアエンド センサの状態を設定する
   *
   * @param value ニアエンド センサの状態
   */
  public synchronized void setRecNearEnd(boolean value)
  {
    recNearEnd = value;
  }

  /**
   * ニアエンド センサの状態を取得する
   *
   * @return ニアエンド センサの状態
   */
  public synchronized boolean getRecNearEnd()
  {
    return recNearEnd;
  }

  /**
   * 横断モード時に一行に印字する行数(適正値を返す)
   *
   * @return RecSidewaysMaxLines 横断モード時に一行に印字する行数
   */
  public synchronized int getRecSidewaysMaxLines()
  {
    // Works out how many rows of sideways text fit across the paper. Example with "48,57,72" (576
    // dots), spacing 30, height 24 and font 1: 576/30 = 19 with 6 dots left, and 6 < 24, so the
    // result is 19.
    int receiptWidth;

    if(recLineCharsList.equals("53,64,80") || recLineCharsList.equals("53,64"))
      receiptWidth = 640;
    else if(recLineCharsList.equals("48,57,72") || recLineCharsList.equals("48,57"))
      receiptWidth = 576;
    else if(recLineCharsList.equals("42,51,64") || recLineCharsList.equals("42,51"))
      receiptWidth = 512;
    else if(recLineCharsList.equals("36,43,54") || recLineCharsList.equals("36,43"))
      receiptWidth = 436;
    else if(recLineCharsList.equals("35,42,52") || recLineCharsList.equals("35,42"))
      receiptWidth = 420;
    else if(recLineCharsList.equals("32,38,48") || recLineCharsList.equals("32,38"))
      receiptWidth = 384;
    else
      receiptWidth = 360;

    // With a spacing of 0 the division is skipped and the previously stored value, 19 from the
    // constructor, is returned. Font 3 first takes 7 dots off the width: 569/30 = 18 with 29 left,
    // and 29 >= 16, so the result is again 19.
    if(recLineSpacing > 0)
    {
      if(fontSizeNo == 3)
        receiptWidth -= 7;

      if((receiptWidth - ((receiptWidth / recLineSpacing) * recLineSpacing)) >= recLineHeight)
        recSidewaysMaxLines = (receiptWidth / recLineSpacing) + 1;
      else
        recSidewaysMaxLines = (receiptWidth / recLineSpacing);
    }
    return recSidewaysMaxLines;
  }


  /**
   * 横断モード時に一行に印字する行の文字数
   *
   * @return RecSidewaysMaxChars 横断モード時に一行に印字する行の文字数
   */
  public synchronized int getRecSidewaysMaxChars()
  {
    // The position of recLineChars in the list picks 138, 166 or 207 characters. A column count
    // that is not the first or second entry, including any unexpected value, falls to 207. For
    // example, 57 on "48,57,72" gives 166.
    if(recLineCharsList.equals("53,64,80") || recLineCharsList.equals("53,64"))
    {
      switch(recLineChars)
      {
        case 53:
          recSidewaysMaxChars = 138;
          break;
        case 64:
          recSidewaysMaxChars = 166;
          break;
        default:
          recSidewaysMaxChars = 207;
          break;
      }
    }
    else if(recLineCharsList.equals("48,57,72") || recLineCharsList.equals("48,57"))
    {
      switch(recLineChars)
      {
        case 48:
          recSidewaysMaxChars = 138;
          break;
        case 57:
          recSidewaysMaxChars = 166;
          break;
        default:
          recSidewaysMaxChars = 207;
          break;
      }
    }
    else if(recLineCharsList.equals("42,51,64") || recLineCharsList.equals("42,51"))
    {
      switch(recLineChars)
      {
        case 42:
          recSidewaysMaxChars = 138;
          break;
        case 51:
          recSidewaysMaxChars = 166;
          break;
        default:
          recSidewaysMaxChars = 207;
          break;
      }
    }
    else if(recLineCharsList.equals("36,43,54") || recLineCharsList.equals("36,43"))
    {
      switch(recLineChars)
      {
        case 36:
          recSidewaysMaxChars = 138;
          break;
        case 43:
          recSidewaysMaxChars = 166;
          break;
        default:
          recSidewaysMaxChars = 207;
          break;
      }
    }
    else if(recLineCharsList.equals("35,42,52") || recLineCharsList.equals("35,42"))
    {
      switch(recLineChars)
      {
        case 35:
          recSidewaysMaxChars = 138;
          break;
        case 42:
          recSidewaysMaxChars = 166;
          break;
        default:
          recSidewaysMaxChars = 207;
          break;
      }
    }
    else if(recLineCharsList.equals("32,38,48") || recLineCharsList.equals("32,38"))
    {
      switch(recLineChars)
      {
        case 32:
          recSidewaysMaxChars = 138;
          break;
        case 38:
          recSidewaysMaxChars = 166;
          break;
        default:
          recSidewaysMaxChars = 207;
          break;
      }
    }
    else
    {
      // This branch covers every list not matched above, including the 360-dot lists "30,36,45"
      // and "30,36".
      switch(recLineChars)
      {
        case 30:
          recSidewaysMaxChars = 138;
          break;
        case 36:
          recSidewaysMaxChars = 166;
          break;
        default:
          recSidewaysMaxChars = 207;
          break;
      }
    }

    // A 2-color printer gets about half the length: 138 becomes 69, 166 becomes 83 and 207 becomes
    // 103. So 57 columns on "48,57,72" gives 83 in 2-color mode.
    if(isCapRec2Color == true)
    {
      switch(recSidewaysMaxChars)
      {
        case 138:
          recSidewaysMaxChars = 69;
          break;
        case 166:
          recSidewaysMaxChars = 83;
          break;
        default:
          recSidewaysMaxChars = 103;
          break;
      }
    }
    return recSidewaysMaxChars;
  }

  /**
   * 紙幅に対する文字数を設定する(Fontコマンド文字数で適正値)
   *
   * @param value 紙幅に対する文字数
   */
  public void setRecLineChars(int value)
    throws JposException
  {
    int MaxColumn;
    // The maximum column count depends on whether the third font is available. With FuncFontC 0
    // only the two-entry lists are compared, so a stored three-entry list falls to the last
    // branch; for example, "48,57,72" then has a maximum of 36.
    if(FuncFontC == 0)
    {
        if(recLineCharsList.equals("53,64"))
          MaxColumn = 64;
        else if(recLineCharsList.equals("48,57"))
          MaxColumn = 57;
        else if(recLineCharsList.equals("42,51"))
          MaxColumn = 51;
        else if(recLineCharsList.equals("36,43"))
          MaxColumn = 43;
        else if(recLineCharsList.equals("35,42"))
          MaxColumn = 42;
        else if(recLineCharsList.equals("32,38"))
          MaxColumn = 38;
        else
          MaxColumn = 36;
    }
    else
    {
        if(recLineCharsList.equals("53,64,80"))
          MaxColumn = 80;
        else if(recLineCharsList.equals("48,57,72"))
          MaxColumn = 72;
        else if(recLineCharsList.equals("42,51,64"))
          MaxColumn = 64;
        else if(recLineCharsList.equals("36,43,54"))
          MaxColumn = 54;
        else if(recLineCharsList.equals("35,42,52"))
          MaxColumn = 52;
        else if(recLineCharsList.equals("32,38,48"))
          MaxColumn = 48;
        else
          MaxColumn = 45;
    }

    // Zero is accepted and picks the first entry. Negative values and values above the maximum
    // raise JPOS_E_ILLEGAL before any field changes.
    if((value < 0) || (value > MaxColumn))
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                0,
                "setRecLineChars:Illegal Value."
              );
    }
    else
    {
      // Rounds up to the first list entry that is not smaller than the request. On "48,57,72", 10
      // gives 48, 50 gives 57 and 72 gives 72. If no entry is large enough, NewValue keeps the
      // first entry.
      String[] SelectChars = recLineCharsList.split(",");
      int NewValue = Integer.parseInt(SelectChars[0]);
      for(int cnt=0; cnt < SelectChars.length; cnt++)
      {
        if( value <= Integer.parseInt(SelectChars[cnt]))
        {
          NewValue = Integer.parseInt(SelectChars[cnt]);
          break;
        }
      }

      // Each list maps its first, second and third entries to fonts 1, 2 and 3. The third font
      // uses a 16-dot line height and the other two use 24; the width depends only on the list.
      if(recLineCharsList.equals("53,64,80") || recLineCharsList.equals("53,64"))
      {
        switch(NewValue)
        {
        case 53:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 640;
          break;
        case 64:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 640;
          break;
        case 80:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 640;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 640;
          break;
        }
      }
      else if(recLineCharsList.equals("48,57,72") || recLineCharsList.equals("48,57"))
      {
        switch(NewValue)
        {
        case 48:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 576;
          break;
        case 57:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 576;
          break;
        case 72:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 576;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 576;
          break;
        }
      }
      else if(recLineCharsList.equals("42,51,64") || recLineCharsList.equals("42,51"))
      {
        switch(NewValue)
        {
        case 42:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 512;
          break;
        case 51:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 512;
          break;
        case 64:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 512;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 512;
          break;
        }
      }
      else if(recLineCharsList.equals("36,43,54") || recLineCharsList.equals("36,43"))
      {
        switch(NewValue)
        {
        case 36:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 436;
          break;
        case 43:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 436;
          break;
        case 54:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 436;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 436;
          break;
        }
      }
      else if(recLineCharsList.equals("35,42,52") || recLineCharsList.equals("35,42"))
      {
        switch(NewValue)
        {
        case 35:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 420;
          break;
        case 42:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 420;
          break;
        case 52:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 420;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 420;
          break;
        }
      }
      else if(recLineCharsList.equals("32,38,48") || recLineCharsList.equals("32,38"))
      {
        switch(NewValue)
        {
        case 32:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 384;
          break;
        case 38:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 384;
          break;
        case 48:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 384;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 384;
          break;
        }
      }
      else
      {
        switch(NewValue)
        {
        case 30:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 360;
          break;
        case 36:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 360;
          break;
        case 45:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 360;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 360;
          break;
        }
      }

      // Spacing is raised so that it is never below the new line height. For example, with spacing
      // 16, moving from 72 columns back to 48 raises it to 24, while moving to 72 leaves 30
      // unchanged.
      if(recLineSpacing < recLineHeight)
      {
        recLineSpacing = recLineHeight;
      }

      recLineChars = NewValue;
      return;
     }
  }

  /**
   * 紙幅に対する文字数を初期設定する(行スペーシングは変更しない)
   *
   * @param value 紙幅に対する文字数
   */
  public void setInitRecLineChars(int value)
    throws JposException
  {
    // Uses the same bounds and rounding as setRecLineChars but leaves recLineSpacing alone, so it
    // can set up the columns without overriding a configured spacing.
    int MaxColumn;
    if(FuncFontC == 0)
    {
        if(recLineCharsList.equals("53,64"))
          MaxColumn = 64;
        else if(recLineCharsList.equals("48,57"))
          MaxColumn = 57;
        else if(recLineCharsList.equals("42,51"))
          MaxColumn = 51;
        else if(recLineCharsList.equals("36,43"))
          MaxColumn = 43;
        else if(recLineCharsList.equals("35,42"))
          MaxColumn = 42;
        else if(recLineCharsList.equals("32,38"))
          MaxColumn = 38;
        else
          MaxColumn = 36;
    }
    else
    {
        if(recLineCharsList.equals("53,64,80"))
          MaxColumn = 80;
        else if(recLineCharsList.equals("48,57,72"))
          MaxColumn = 72;
        else if(recLineCharsList.equals("42,51,64"))
          MaxColumn = 64;
        else if(recLineCharsList.equals("36,43,54"))
          MaxColumn = 54;
        else if(recLineCharsList.equals("35,42,52"))
          MaxColumn = 52;
        else if(recLineCharsList.equals("32,38,48"))
          MaxColumn = 48;
        else
          MaxColumn = 45;
    }

    if((value < 0) || (value > MaxColumn))
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                0,
                "setRecLineChars:Illegal Value."
              );
    }
    else
    {
      String[] SelectChars = recLineCharsList.split(",");
      int NewValue = Integer.parseInt(SelectChars[0]);
      for(int cnt=0; cnt < SelectChars.length; cnt++)
      {
        if( value <= Integer.parseInt(SelectChars[cnt]))
        {
          NewValue = Integer.parseInt(SelectChars[cnt]);
          break;
        }
      }

      // The tables match those of setRecLineChars, so fontSizeNo, recLineHeight and recLineWidth
      // end up the same for the same list and value.
      if(recLineCharsList.equals("53,64,80") || recLineCharsList.equals("53,64"))
      {
        switch(NewValue)
        {
        case 53:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 640;
          break;
        case 64:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 640;
          break;
        case 80:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 640;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 640;
          break;
        }
      }
      else if(recLineCharsList.equals("48,57,72") || recLineCharsList.equals("48,57"))
      {
        switch(NewValue)
        {
        case 48:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 576;
          break;
        case 57:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 576;
          break;
        case 72:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 576;
          break;
        case 42:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 512;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 576;
          break;
        }
      }
      else if(recLineCharsList.equals("42,51,64") || recLineCharsList.equals("42,51"))
      {
        switch(NewValue)
        {
        case 42:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 512;
          break;
        case 51:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 512;
          break;
        case 64:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 512;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 512;
          break;
        }
      }
      else if(recLineCharsList.equals("36,43,54") || recLineCharsList.equals("36,43"))
      {
        switch(NewValue)
        {
        case 36:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 436;
          break;
        case 43:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 436;
          break;
        case 54:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 436;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 436;
          break;
        }
      }
      else if(recLineCharsList.equals("35,42,52") || recLineCharsList.equals("35,42"))
      {
        switch(NewValue)
        {
        case 35:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 420;
          break;
        case 42:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 420;
          break;
        case 52:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 420;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 420;
          break;
        }
      }
      else if(recLineCharsList.equals("32,38,48") || recLineCharsList.equals("32,38"))
      {
        switch(NewValue)
        {
        case 32:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 384;
          break;
        case 38:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 384;
          break;
        case 48:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 384;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 384;
          break;
        }
      }
      else
      {
        switch(NewValue)
        {
        case 30:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 360;
          break;
        case 36:
          fontSizeNo = 2;
          recLineHeight = 24;
          recLineWidth = 360;
          break;
        case 45:
          fontSizeNo = 3;
          recLineHeight = 16;
          recLineWidth = 360;
          break;
        default:
          fontSizeNo = 1;
          recLineHeight = 24;
          recLineWidth = 360;
          break;
        }
      }

      recLineChars = NewValue;
      return;
     }
  }

  /**
   * 紙幅に対する文字数(サポートする文字数)
   *
   * @param value 紙幅に対する文字数リスト
   */
  public void setRecLineCharsList(String value)
  {
    // The incoming list is stored only when it is one of the known patterns; otherwise the
    // default "48,57,72" is stored and value is ignored.
    if(value.equals("53,64,80") || value.equals("48,57,72")
    || value.equals("42,51,64") || value.equals("36,43,54")
    || value.equals("35,42,52") || value.equals("32,38,48") || value.equals("30,36,45")
    || value.equals("53,64")    || value.equals("48,57")
    || value.equals("42,51")    || value.equals("36,43")
    || value.equals("35,42")    || value.equals("32,38") || value.equals("30,36"))
    {
      // Only the list changes here. recLineWidth, recLineChars and the font are not recalculated,
      // so a column setter should be called afterwards to bring them in line.
      recLineCharsList = value;
    }
    else
    {
      recLineCharsList = "48,57,72";
    }
 }

  /**
   * 用紙幅(Dot単位)を設定する
   *
   * @param value 用紙幅
   */
  public void setRecLineWidth(int value)
  {
    // Stored as given. pageModeArea is recalculated only when setPageModeArea is called.
    recLineWidth = value;
 }

  /**
   * 紙幅に対する文字数を取得する
   *
   * @return 紙幅に対する文字数
   */
  public int getRecLineChars()
  {
    return recLineChars;
  }

  /**
   * 現在適用さている紙幅に対する文字数リストを取得する
   *
   * @return 紙幅に対する文字数リスト
   */
  public String getRecLineCharsList()
  {
      return recLineCharsList;
  }

  /**
   * 紙幅を取得する
   *
   * @param mapMode 計量モード
   * @return 用紙幅
   */
  public int getRecLineWidth(int mapMode)
  {
    // The stored width is in dots; it is converted to the caller's map mode each time it is read.
    return Converter.convertDotWithMapMode(recLineWidth, mapMode);
 }

  /**
   * 用紙の行高(変更不可)
   *
   * @param value 用紙の行高
   */
  public void setRecLineHeight(int value)
    throws JposException
  {
    // Always rejects a change from outside. The line height follows from the column setters or
    // from setInitRecLineHeight.
    throw new JposException(JposConst.JPOS_E_ILLEGAL,
                0,
                "setRecLineHeight:Can't Change."
              );
  }

  /**
   * 用紙の行高
   *
   * @param value 用紙の行高
   */
  public void setInitRecLineHeight(int value)
  {
    // Sets the height directly, without the check applied to spacing. A value above recLineSpacing
    // is not corrected until a column or spacing setter runs.
    recLineHeight = value;
 }

  /**
   * 用紙の行高を取得する
   *
   * @param mapMode 計量モード
   * @return recLineHeight
   */
  public int getRecLineHeight(int mapMode)
  {
    return Converter.convertDotWithMapMode(recLineHeight, mapMode);
  }

  /**
   * LineSpacingをセットする。
   *
   * @param value Line Spacing の設定。
   *              (16～127ドット)
   * @param mapMode 計量モード
   */
  public void setRecLineSpacing(int value, int mapMode)
                                throws JposException
  {
    // The value is converted to dots before the range check, so the limits of 16 to 127 apply in
    // dots whatever the map mode. With a 24-dot line height, a request of 20 dots is stored as 24,
    // and 130 is rejected.
    int newValue = Converter.convertToDot(value, mapMode);
    if (newValue < 0x10 || newValue > 0x7F) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                0,
                                "setRecLineSpacing:Illegal Value."
                             );
    }
     if(newValue < recLineHeight)
     {
       recLineSpacing = recLineHeight;
     }
     else
     {
       recLineSpacing = newValue;
     }
  }

  /**
   * LineSpacingを取得する。
   *
   * @param mapMode 計量モード
   * @return Line Spacing
   */
  public int getRecLineSpacing(int mapMode)
  {
    // Converts the stored dot value to the caller's map mode; the field itself stays in dots.
    return Converter.convertDotWithMapMode(recLineSpacing, mapMode);
  }

  /**
   * カットまでの行数を取得する
   *
   * @return カットまでの行数
   */
  public int getRecLinesToPaperCut()
  {
     // Rounds 96 divided by the spacing up to a whole line count. Spacing 30 gives 3.2, rounded up
     // to 4; spacing 24 gives exactly 4; spacing 32 gives 3. A spacing of 0 gives 0 rather than
     // dividing.
     if(recLineSpacing != 0)
     {
       if(96.0 % recLineSpacing == 0.0)
         recLinesToPaperCut = (int)(96.0 / recLineSpacing);
       else
         recLinesToPaperCut = (int)(96.0 / recLineSpacing + 1.0);
     }
     else
     {
       recLinesToPaperCut = 0;
     }
     return recLinesToPaperCut;
  }

  /**
   * 用紙の印字方向
   *
   * @return 用紙の印字方向
   */
  public int getRotateSpecial()
  {
    return rotateSpecial;
  }

  public void setRotateSpecial(int value)
        throws JposException
  {
    // Only the four standard rotation constants are accepted; anything else raises JPOS_E_ILLEGAL
    // and the current value stays.
    switch(value)
    {
      case PTR_RP_NORMAL:
      case PTR_RP_RIGHT90:
      case PTR_RP_LEFT90:
      case PTR_RP_ROTATE180:
        rotateSpecial = value;
        break;

      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                0,
                                "setRotateSpecial:Illegal Parameter."
                              );
    }
  }

  /**
   * プリンタ接続
   *
   * 使用するポートをオープンし初期設定を行います。
   *
   * @param portName ポート名
   * @param baudRate
   * @param dataBit
   * @param stopBit
   * @param parity
   * @param flow
   * @param timeout
   * @param vendorID
   * @param productID
   * @param serialNumber
   * @exception JposException ポートのオープンまたは初期化に失敗した場合発生
   */
  public void connectPort(String portName,
                          int baudRate,
                          int dataBit,
                          int stopBit,
                          int parity,
                          int flow,
                          int timeout,
                          String vendorID,
                          String productID,
                          String serialNumber
                         )
                         throws JposException
  {
    _logger.log(Level.INFO, "Enter");
    _logger.log(Level.INFO, "portName = " + portName);
    _logger.log(Level.INFO, "baudRate = " + baudRate);
    _logger.log(Level.INFO, "dataBit = " + dataBit);
    _logger.log(Level.INFO, "stopBit = " + stopBit);
    _logger.log(Level.INFO, "parity = " + parity);
    _logger.log(Level.INFO, "flow = " + flow);
    _logger.log(Level.INFO, "timeout = " + timeout);
    _logger.log(Level.INFO, "kindOfDevice = " + kindOfDevice);
    _logger.log(Level.INFO, "vendorID = " + vendorID);
    _logger.log(Level.INFO, "productID = " + productID);
    _logger.log(Level.INFO, "serialNumber = " + serialNumber);

    // statusData receives replies one byte at a time during the handshakes, and it is also the
    // buffer the Windows serial drain reads up to 1024 bytes into.
    byte[] statusData = new byte[1024];
    // Fixed command sequences. ResetSendData restarts the printer and is sent in every branch.
    // ResetSendData3 is sent only on USB, after the serial-number check. ReadvariSendData asks for
    // the reply whose text after its two lead bytes is compared with serialNumber.
    byte[] ResetSendData  = {0x1B , 0x3D , 0x02 , 0x52 , 0x45 , 0x53 , 0x45 , 0x54 , 0x1B , 0x3D , 0x03 };
    byte[] ResetSendData3 = {0x1B , 0x3D , 0x02 , 0x52 , 0x45 , 0x53 , 0x45 , 0x54 , 0x33 , 0x1B , 0x3D , 0x03 };
    byte[] ReadvariSendData = {0x1D , 0x65 , 0x52 , 0x45 , 0x41 , 0x44 , 0x56 , 0x41 , 0x52 , 0x49};

    // readvariLog has room for 16 bytes. A reply longer than that throws
    // ArrayIndexOutOfBoundsException, which the outer catch reports as JPOS_E_FAILURE.
    int readvariState = 0;        // READVARIレスポンス受信のステートマシン
    byte[] readvariLog = new byte[16]; // READVARIレスポンスを保持するバッファ
    byte[] bbuf = new byte[1];    // 文字列で取得するため、byte型のバッファを用意

    int resetState = 0;           // リセット受信のステートマシン
    byte[] bufLog = new byte[3];  // リセット受信時のログバッファ

    // Shared port: CommDevice.getInstance returns a device for this iD and kind, and the port is
    // opened only if it is not already open, so an open port is reused with its original settings.
    if(kindOfDevice == G_DEVICE_PARALLEL)
    {
      _commdevice = CommDevice.getInstance(iD, kindOfDevice);
      
      _commdevice.setLogger(_logger);
      
      if(!_commdevice.isPortOpen())
      {
        try
        {
          _commdevice.openPort(portName, baudRate, dataBit, stopBit, parity, flow, timeout);
        }
        catch(JposException e)
        {
          throw e;
        }
        catch(Exception e)
        {
          _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
          throw new JposException(JposConst.JPOS_E_FAILURE,
                                 "FP510POSPrinter:Timeout or Illegal Parameter setting."
                                );
        }
        // A port that opened while the printer reports power off is closed again before
        // JPOS_E_NOHARDWARE, so no half-open port is left behind.
        if(!_commdevice.getPower_ON())
        {
          if(_commdevice.isPortOpen())
            _commdevice.closePort();
          throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                                 "FP510POSPrinter:Can't open port (SELECT OFF)."
                                );
        }
      }
      else
      {
        if(!_commdevice.getPower_ON())
        {
          throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                                 "FP510POSPrinter:Can't open port (SELECT OFF)."
                                );
        }
      }

      // Leftover input is read and the read queue cleared before the reset, so stale bytes are not
      // taken as a reply. Errors here are only logged or ignored.
      try
      {
        _commdevice.receiveData(G_RECEIVE_MAX);
      }
      catch (Exception e)
      {
        _logger.log(Level.INFO, "read error: " + e.getMessage());
      }

      try
      {
        _commdevice.clearReadQueue();
      }
      catch(Exception e)
      {
        // ここでの例外は無視して良い
      }

      try
      {
        _logger.log(Level.INFO, "Data sent.");
        _logger.log(Level.INFO, Converter.convertBinaryToString(ResetSendData));
        // The reset is confirmed by the power signal going off and then on again. Each wait polls
        // every 1 ms and gives up after G_RESET_WAITTIME with JPOS_E_TIMEOUT.
        _commdevice.writeData(ResetSendData, ResetSendData.length);
        _currentTime = new Date();
        long start = _currentTime.getTime();
        while(_commdevice.getPower_ON())
        {
          _currentTime = new Date();
          long end = _currentTime.getTime();
          if(end - start > G_RESET_WAITTIME)
          {
            _logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
            throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                   "FP510POSPrinter:Initial Data couldn't send."
                                  );
          }
          Thread.sleep(1);
        }
        _logger.log(Level.INFO, "SELECT OFF:Detect");

        _currentTime = new Date();
        start = _currentTime.getTime();
        while(!_commdevice.getPower_ON())
        {
          _currentTime = new Date();
          long end = _currentTime.getTime();
          if(end - start > G_RESET_WAITTIME)
          {
            _logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
            throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                    "FP510POSPrinter:Initial Data couldn't send."
                                  );
          }
          Thread.sleep(1);
        }
        _logger.log(Level.INFO, "SELECT ON:Detect");

        // After power returns, the code waits 500 ms and drains any input again, so bytes produced
        // during the restart do not reach later readers.
        Thread.sleep(500);
        try
        {
          _commdevice.receiveData(G_RECEIVE_MAX);
        }
        catch (Exception e) {
          _logger.log(Level.INFO, "read error: " + e.getMessage());
        }
      }
      catch(JposException e)
      {
        // JposException is rethrown unchanged, so a timeout keeps JPOS_E_TIMEOUT instead of being
        // turned into the generic failure below.
        throw e;
      }
      catch(Exception e)
      {
        _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
        throw new JposException(JposConst.JPOS_E_FAILURE,
                               "FP510POSPrinter:Initial Data couldn't send."
                               );
      }
    }
    else if(kindOfDevice == G_DEVICE_USB)
    {
      _commdevice = CommDevice.getInstance(iD, kindOfDevice);
      
      _commdevice.setLogger(_logger);
      // The send timeout is applied before the port opens, unlike the other two branches, which do
      // not set it.
      _commdevice.setTimeout(sendTimeout);
      
      if(!_commdevice.isPortOpen())
      {
        try
        {
          _commdevice.openPort(vendorID, productID, serialNumber);
        }
        catch(JposException e)
        {
          throw e;
        }
        catch(Exception e)
        {
          _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
          _logger.log(Level.WARNING, "openPort failed : " + e.getMessage());
          throw new JposException(JposConst.JPOS_E_FAILURE,
                                 "FP510POSPrinter:Timeout or Illegal Parameter setting."
                                );
        }
      }

      try
      {
        _commdevice.receiveData(G_RECEIVE_MAX);
      }
      catch (Exception e)
      {
        _logger.log(Level.INFO, "read error: " + e.getMessage());
      }

      try
      {
        _commdevice.clearReadQueue();
      }
      catch(Exception e)
      {
        // ここでの例外は無視して良い
      }

      // READVARIコマンドでプリンタのシリアル番号を取得し、指定値と照合する
      boolean bRetry = false;
      int nRetryCnt = 0;
      String strReadvariNo = "";    // READVARIレスポンスのシリアル番号

      try
      {
        // Each pass sends the request and reads the reply one byte at a time. It ends with bRetry
        // false once the terminator arrives, or with bRetry true after a timeout so the request is
        // sent again.
        while(true)
        {
          _logger.log(Level.INFO, "READVARI command Send.");
          _logger.log(Level.INFO, Converter.convertBinaryToString(ReadvariSendData));
          
          readvariState = 0;
          strReadvariNo = "";
          
          _commdevice.writeData(ReadvariSendData, ReadvariSendData.length);
          _currentTime = new Date();
          long start = _currentTime.getTime();
          
          while(true)
          {
            int dataCnt;
            
            // READVARIレスポンスの待受
            try
            {
              // Any read error removes the device listener and ends the connection attempt with
              // JPOS_E_FAILURE.
              _commdevice.receiveData(G_RECEIVE_MAX);
              dataCnt = _commdevice.readData(statusData, 1);
            }
            catch(Exception e)
            {
              _commdevice.removeListener();
              _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
              throw new JposException(JposConst.JPOS_E_FAILURE,
                                     "FP510POSPrinter:READVARI command couldn't send."
                                    );
            }
            
            // データが取得できた場合は、受信処理を行う
            if(dataCnt == 1)
            {
              // "7"を受信し、待ち状態(0)にいる場合、次のステートに
              if(statusData[0] == 0x37 && readvariState == 0)
              {
                // The two lead bytes must arrive in order and are checked only in states 0 and 1.
                // Any other byte before them is dropped without resetting the state, so noise
                // ahead of the reply is skipped.
                readvariLog[readvariState] = statusData[0];
                readvariState++;
              }
              // "a"を受信し、状態(1)にいる場合、次のステートに
              else if(statusData[0] == 0x61 && readvariState == 1)
              {
                readvariLog[readvariState] = statusData[0];
                readvariState++;
              }
              // 以降、<CR>を受信するまでデータを受信し続ける
              else if(readvariState >= 2)
              {
                // <CR>を受信した場合は正常終了
                if(statusData[0] == 0x0D)
                {
                  readvariLog[readvariState] = statusData[0];
                  _logger.log(Level.INFO, "Data Received(READVARI Success).");
                  _logger.log(Level.INFO, Converter.convertBinaryToString(readvariLog));
                  bRetry = false;
                  break;
                }
                // <CR>でない場合、シリアル番号として蓄積する
                readvariLog[readvariState] = statusData[0];
                readvariState++;
                // Each byte becomes a one-character String using the platform default charset and
                // is appended, so strReadvariNo ends up as the text between the lead bytes and the
                // terminator.
                bbuf[0] = statusData[0];
                String s = new String(bbuf);
                strReadvariNo += s;
              }
            }
            
            // start is set once per request, so each attempt gets REQTIMEOUT (1000 ms) in total,
            // not 1000 ms per byte.
            _currentTime = new Date();
            long end = _currentTime.getTime();
            
            // まだタイムアウトしていない
            if(end - start <= REQTIMEOUT)
            {
              Thread.sleep(1);
              continue;
            }

            // 1秒のタイムアウトでリトライ、10回目はUSBリセットを行う
            if(++nRetryCnt >= 10)
            {
              // nRetryCnt is never reset. Timeouts 1 to 9 just resend. The 10th sends a reset,
              // waits for the port to go off and on, pauses 2 s and resends. An 11th timeout
              // removes the listener and fails, so at most 11 requests are sent.
              if(nRetryCnt == 10)
              {
                _logger.log(Level.INFO, "Reset Data Send.");
                _logger.log(Level.INFO, Converter.convertBinaryToString(ResetSendData));
                _commdevice.writeData(ResetSendData, ResetSendData.length);
                _currentTime = new Date();
                start = _currentTime.getTime();
                
                // ポートOFF待ち
                while(_commdevice.getPower_ON())
                {
                  _currentTime = new Date();
                  end = _currentTime.getTime();
                  // Going off is limited by resetTimeout, while coming back on below uses
                  // G_RESET_WAITTIME, so the two halves can time out after different delays.
                  if(end - start > resetTimeout)
                  {
                    _logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
                    throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                           "FP510POSPrinter:Initial Data couldn't send."
                                          );
                  }
                  Thread.sleep(1);
                }
                
                // ポートON待ち
                _logger.log(Level.INFO, "USB Port OFF:Detect");
                _currentTime = new Date();
                start = _currentTime.getTime();
                while(!_commdevice.getPower_ON())
                {
                  _currentTime = new Date();
                  end = _currentTime.getTime();
                  if(end - start > G_RESET_WAITTIME)
                  {
                    _logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
                    throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                           "FP510POSPrinter:Initial Data couldn't send."
                                          );
                  }
                  Thread.sleep(1);
                }
                _logger.log(Level.INFO, "USB Port ON:Detect");
                
                // 2秒待機
                Thread.sleep(2000);
                
                _logger.log(Level.INFO, "USB Reset Success.");
                
                bRetry = true;
                break;
              }
              // USBリセット後もリカバリ出来ない場合は例外とする
              _commdevice.removeListener();
              _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
              throw new JposException(JposConst.JPOS_E_FAILURE,
                               "FP510POSPrinter:READVARI command couldn't send."
                               );
            }
            bRetry = true;
            break;
          }

          // The comparison is exact and case-sensitive. A null serialNumber throws
          // NullPointerException here, which the catch below reports as JPOS_E_FAILURE.
          if(!bRetry)
          {
            _logger.log(Level.INFO, "READVARI Success.");

            // シリアル番号の確認
            if(!serialNumber.equals(strReadvariNo))
            {
              _commdevice.removeListener();
              _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
              throw new JposException(JposConst.JPOS_E_FAILURE,
                                     "FP510POSPrinter:Printer SerialNumber is invalid."
                                    );
            }
            break;
          }
        }
      }
      catch(JposException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
        throw new JposException(JposConst.JPOS_E_FAILURE,
                               "FP510POSPrinter:READVARI command couldn't send."
                              );
      }

      try
      {
        // The input is drained and the queue cleared again, so leftover reply bytes do not disturb
        // the three-byte reset acknowledgement read next.
        _commdevice.receiveData(G_RECEIVE_MAX);
      }
      catch (Exception e)
      {
        _logger.log(Level.INFO, "read error: " + e.getMessage());
      }

      try
      {
        _commdevice.clearReadQueue();
      }
      catch(Exception e)
      {
        // ここでの例外は無視して良い
      }

      try
      {
        _logger.log(Level.INFO, "Data Send.");
        _logger.log(Level.INFO, Converter.convertBinaryToString(ResetSendData3));
        _commdevice.setResetSuccess(false);
        _commdevice.writeData(ResetSendData3, ResetSendData3.length);
        
        // Waits USB11_RESETWAIT (1000 ms) before reading, and only then starts the REQTIMEOUT
        // clock for the acknowledgement.
        Thread.sleep(USB11_RESETWAIT);

        _currentTime = new Date();
        long start = _currentTime.getTime();
        
        while(true)
        {
          int dataCnt;
          try {
            _commdevice.receiveData(G_RECEIVE_MAX);
            dataCnt = _commdevice.readData(statusData, 1);
          }
          catch(Exception e)
          {
            _commdevice.removeListener();
            _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
            throw new JposException(JposConst.JPOS_E_FAILURE,
                                   "FP510POSPrinter:Initial Data couldn't send."
                                  );
          }
          
          if(dataCnt == 1)
          {
            // The first acknowledgement byte restarts the sequence at state 1 whenever it appears,
            // even in the middle. The second byte counts only in state 1 and the third only in
            // state 2; other bytes leave the state as it is.
            if(statusData[0] == 0x3B)
            {
              bufLog[0] = statusData[0];
              resetState = 1;
            }
            else if(statusData[0] == 0x33 && resetState == 1)
            {
              bufLog[1] = statusData[0];
              resetState = 2;
            }
            // リセット完了の応答を受信した時は、ループを抜け出す
            else if(statusData[0] == 0x00 && resetState == 2)
            {
              bufLog[2] = statusData[0];
              _logger.log(Level.INFO, "Data Received(UsbResetSuccess).");
              _logger.log(Level.INFO, Converter.convertBinaryToString(bufLog));
              break;
            }
          }
          
          // 応答が１秒以内に得られない場合はリセットコマンドで再起動させる
          _currentTime = new Date();
          long end = _currentTime.getTime();
          // Without the acknowledgement within REQTIMEOUT, the code falls back to the full reset.
          // It waits for power off and then on, each limited by resetTimeout, pauses 500 ms and
          // carries on as if the reset had succeeded.
          if(end - start > REQTIMEOUT)
          {
            _logger.log(Level.INFO, "Reset Data Send.");
            _logger.log(Level.INFO, Converter.convertBinaryToString(ResetSendData));
            _commdevice.writeData(ResetSendData, ResetSendData.length);
            _currentTime = new Date();
            start = _currentTime.getTime();
            while(_commdevice.getPower_ON())
            {
              _currentTime = new Date();
              end = _currentTime.getTime();
              if(end - start > resetTimeout)
              {
                _logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
                throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                       "FP510POSPrinter:Initial Data couldn't send."
                                      );
              }
              Thread.sleep(1);
            }
            _logger.log(Level.INFO, "USB Port OFF:Detect");
            _currentTime = new Date();
            start = _currentTime.getTime();
            while(!_commdevice.getPower_ON())
            {
              _currentTime = new Date();
              end = _currentTime.getTime();
              if(end - start > resetTimeout)
              {
                _logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
                throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                       "FP510POSPrinter:Initial Data couldn't send."
                                      );
              }
              Thread.sleep(1);
            }
            _logger.log(Level.INFO, "USB Port ON:Detect");
            Thread.sleep(500);
            break;
          }
          // 1msスリープ
          Thread.sleep(1);
          
        }
        _logger.log(Level.INFO, "USB Reset Success.");
      }
      catch(Exception e)
      {
        // Every failure in this block, including the JposException timeouts thrown inside it,
        // becomes JPOS_E_FAILURE here, because there is no separate catch that rethrows
        // JposException.
        _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
        throw new JposException(JposConst.JPOS_E_FAILURE,
                               "FP510POSPrinter:Reset Data couldn't send."
                              );
      }
    }
    else if(kindOfDevice == G_DEVICE_SERIAL)
    {
      // Open and power checks follow the parallel branch; only the messages name the signal
      // differently.
      _commdevice = CommDevice.getInstance(iD, kindOfDevice);
      
      _commdevice.setLogger(_logger);
      
      if(!_commdevice.isPortOpen())
      {
        try
        {
          _commdevice.openPort(portName, baudRate, dataBit, stopBit, parity, flow, timeout);
        }
        catch(JposException e)
        {
          throw e;
        }
        catch(Exception e)
        {
          _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
          throw new JposException(JposConst.JPOS_E_FAILURE,
                                 "FP510POSPrinter:Timeout or Illegal Parameter setting."
                                );
        }
        if(!_commdevice.getPower_ON())
        {
          if(_commdevice.isPortOpen())
            _commdevice.closePort();
          throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                                 "FP510POSPrinter:Can't open port (DSR OFF)."
                                );
        }
      }
      else
      {
        if(!_commdevice.getPower_ON())
        {
          throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                                 "FP510POSPrinter:Can't open port (DSR OFF)."
                                );
        }
      }
      
      // Windowsの場合は内部バッファを読み捨てる
      if(OSType.isWindows == true)
      {
        try
        {
          // Up to 1024 buffered bytes are read and thrown away; any exception is ignored because
          // the drain is optional.
          _commdevice.readData(statusData, 0, 1024);
        }catch(Exception e){}
      }

      try
      {
        _logger.log(Level.INFO, "Data sent.");
        _logger.log(Level.INFO, Converter.convertBinaryToString(ResetSendData));
        // Same off-then-on handshake as the parallel branch, limited by G_RESET_WAITTIME, but with
        // no 500 ms pause or drain after power returns.
        _commdevice.writeData(ResetSendData, ResetSendData.length);
        _currentTime = new Date();
        long start = _currentTime.getTime();
        while(_commdevice.getPower_ON())
        {
          _currentTime = new Date();
          long end = _currentTime.getTime();
          if(end - start > G_RESET_WAITTIME)
          {
            _logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
            throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                   "FP510POSPrinter:Initial Data couldn't send."
                                  );
          }
          Thread.sleep(1);
        }
        _logger.log(Level.INFO, "DSR OFF:Detect");

        _currentTime = new Date();
        start = _currentTime.getTime();
        while(!_commdevice.getPower_ON())
        {
          _currentTime = new Date();
          long end = _currentTime.getTime();
          if(end - start > G_RESET_WAITTIME)
          {
            _logger.log(Level.WARNING, "Exception:JPOS_E_TIMEOUT");
            throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                    "FP510POSPrinter:Initial Data couldn't send."
                                  );
          }
          Thread.sleep(1);
        }
        _logger.log(Level.INFO, "DSR ON:Detect");
      }
      catch(JposException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
        throw new JposException(JposConst.JPOS_E_FAILURE,
                               "FP510POSPrinter:Initial Data couldn't send."
                               );
      }
    }
    else
    {
      _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
      throw new JposException(JposConst.JPOS_E_FAILURE,
                             "FP510POSPrinter:Illegal Parameter setting."
                            );
    }
    // The state becomes idle only after a branch finishes without throwing; any failure above
    // leaves the constructor's state unchanged.
    setState(JPOS_S_IDLE);
    _logger.log(Level.INFO, "Exit");
  }

  /**
   * Threadの起動
   *
   * イベント通知用とデータ送信用のThreadを作成し起動します。
   *
   */
  public void makeThread()
  {
    _logger.log(Level.INFO, "Enter");
    // Both threads are created and linked to each other before either starts, so neither can run
    // with a missing partner. Settings made before this call are copied in here.
    _pe = new POSPrinterEventThread(_eventCallbacks);
    _pd = new POSPrinterDataThread(_commdevice, sendTimeout, isBlackMarkEnabled,iD,kindOfDevice,resetTimeout,logicalDevice);
    _pe.setDataThread(_pd);
    _pe.setPrinterService(this);
    _pe.setFreezeEvents(freezeEvents);
    _pd.setEventThread(_pe);
    _pd.setPowerNotify(powerNotify);
    // The drawer, error-recovery, black-mark, timeout and reset-timeout values are passed only
    // here. Only freeze-events, power-notify and flag-when-idle have setters that forward later
    // changes.
    _pd.setInvertDrawerStatus(isInvertDrawerStatus);
    _pd.setErrorCommandRecovery(isErrorCommandRecovery);
    _pd.setFlagWhenIdle(flagWhenIdle);
    _pe.setLogger(_logger);
    _pd.setLogger(_logger);
    // The event thread starts first, so it is already consuming when the data thread begins
    // enqueuing events. The two log texts name the threads in the reverse order.
    _pe.start();
    _logger.log(Level.INFO, "Data Thread Start.");
    _pd.start();
    _logger.log(Level.INFO, "Event Thread Start.");
    _logger.log(Level.INFO, "Exit");
  }

  /**
   * Threadの停止
   *
   * プリンタ制御用のThreadを停止します。
   *
  * @exception JposException Threadが停止しなかった場合発生
   */
  public void stopThread()
     throws JposException
  {
    // Does nothing if the threads were never made. Otherwise it raises both stop flags, then joins
    // the data thread and then the event thread with no time limit, so it blocks until both exit.
    if( _pd != null && _pe != null )
    {
       _logger.log(Level.INFO, "Enter");
       _pd.setThreadStopFlag(true);
       _pe.setThreadStopFlag(true);
       try
       {
          _pd.join();
           _logger.log(Level.INFO, "Data Thread Stopped.");
          _pe.join();
           _logger.log(Level.INFO, "Event Thread Stopped.");
          // Both references are cleared only after both joins return, so makeThread can create
          // fresh threads and the null checks elsewhere see that they are gone.
          _pd = null;
          _pe = null;
       } catch(Exception e)
       {
          // Interruption during a join lands here; the threads stay referenced and JPOS_E_ILLEGAL
          // is raised.
          _logger.log(Level.SEVERE, "Exception:JPOS_E_ILLEGAL", e);
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                 "stopThread:Thread can't stop."
                                 );
       }
       _logger.log(Level.INFO, "Exit");
    }
  }

  /**
   * 通知の有無状態を取得する
   *
   * @return 通知の有無
   */
  public boolean getFreezeEvents()
  {
    return freezeEvents;
  }

  /**
   * 通知の有無状態を設定する
   *
   * @param value 通知の有無
   */
  public void setFreezeEvents(boolean value)
  {
    // Only a real change is forwarded. Without an event thread the value is just stored, and
    // makeThread passes it on.
    if(freezeEvents != value)
    {
      if(_pe != null)
      {
        _pe.setFreezeEvents(value);
      }
      freezeEvents = value;
    }
  }

  /**
   * 電源通知フラグを設定する
   *
   * @param value 電源状態通知
   */
  public void setPowerNotify(boolean value)
  {
    // Always stored for makeThread; forwarded at once when the data thread exists.
    powerNotify = value;
    if(_pd != null)
    {
      _pd.setPowerNotify(value);
    }
  }

  /**
   * 接続解除
   */
  public void disconnectPort()
  {
    // On serial links the close runs on a CommCloseThread. The caller waits at most 2000 ms in
    // join, then calls stop on it. A second close thread repeats this, so the caller is held for
    // at most about 4 seconds.
    if(kindOfDevice == G_DEVICE_SERIAL)
    {
      CommCloseThread _cct = new CommCloseThread(_commdevice);
      _cct.setLogger(_logger);
      _cct.start();

      try
      {
        _cct.join(2000);
        _cct.stop();
      }
      catch(Exception e)
      {
        _logger.log(Level.WARNING, e.getMessage(), e);
      }

      CommCloseThread _cct2 = new CommCloseThread(_commdevice);
      _cct2.setLogger(_logger);
      _cct2.start();

      try
      {
        _cct2.join(2000);
        _cct2.stop();
      }
      catch(Exception e)
      {
        _logger.log(Level.WARNING, e.getMessage(), e);
      }
    }
    else if(kindOfDevice == G_DEVICE_USB)
    {
      // USB and parallel ports are closed directly on the calling thread; any other device kind
      // does nothing.
      _commdevice.closePort();
    }
    else if(kindOfDevice == G_DEVICE_PARALLEL)
    {
      _commdevice.closePort();
    }
  }

  /**
   * CheckHealthInternalの実装
   *
   * @return String HealthText
   */
  public String checkHealthInternal()
  {
    // Reports only the device's power flag; nothing is sent to the printer.
    if(_commdevice.getPower_ON())
        return "Internal HCheck:Successful";
    else
        return "Internal HCheck:OFF/OFFLINE";
  }

  /**
   * ClearOutputの実装
   */
  public void clearOutput()
        throws JposException
   {
    _logger.log(Level.INFO, "Enter");
    // TurnPrintのバッファをクリアする
    _tokenCvr.endTransaction();
    _tokenCvr.endTurnPrint(true);
    _pe.clearEventQueue();
    _pd.clearDataQueue();
    _logger.log(Level.INFO, "Exit");
  }

  /**
   * CompareFirmwareVersionの実装
	 * @param firmwareFileName  ファームファイル名称
	 * @param result            比較結果
	 * @param mapMode						計量モード
   */
  public void compareFirmwareVersion(String firmwareFileName,int[] result,int mapMode)
        throws JposException
   {
		// strFirmRes is a one-element array that getFirmWareVersion fills with the printer's
		// reply.
		String[] strFirmRes = {""};
		int iX,iY;
		int[] iFileVer = new int[6];
		int[] iDevVer  = new int[6];
		String devVerLine;
		String devVerStr;

		// The path is cut at the last separator of the OS (backslash on Windows, slash elsewhere),
		// as FWVersionChk does.
		int beginIndex = firmwareFileName.lastIndexOf(OSType.isWindows ? "\\" : "/");
		String fileName_NoPath;
		if (beginIndex != -1)
		  fileName_NoPath = firmwareFileName.substring(beginIndex);
		else
			fileName_NoPath = firmwareFileName;

		// ファイル名からバージョンを取得
		boolean fNUM = false;
		// Looks for six digits in a row in the file name. A non-digit resets the count, and the
		// scan stops at the sixth digit. "FW123456.hx5" yields 1,2,3,4,5,6; with no run of six
		// digits iY is not 6 and JPOS_E_ILLEGAL follows.
		iY = 0;
		for(iX = 0 ; iX < fileName_NoPath.length() ; iX++)
		{
			if(fNUM == false)
			{
				if(fileName_NoPath.charAt(iX) >= '0' && fileName_NoPath.charAt(iX) <= '9')
				{
					fNUM = true;
					// The character code is stored, not the digit value. Since all digit codes are
					// offset by the same amount, equality and the ten-times ordering used below
					// still hold.
					iFileVer[iY] = fileName_NoPath.charAt(iX);
					iY = 1;
				}
			}
			else
			{
				if(fileName_NoPath.charAt(iX) >= '0' && fileName_NoPath.charAt(iX) <= '9')
				{
					iFileVer[iY] = fileName_NoPath.charAt(iX);
					iY++;
					if(iY >= 6)
						break;
				}
				else
				{
					fNUM = false;
					iFileVer[iY] = fileName_NoPath.charAt(iX);
					iY = 0;
				}
			}
		}

		if(iY != 6)
		{
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                              0,
                              "compareFirmwareVersion:illegal file name."
                             );
		}

		// 本機器からバージョンを取得
		if(getFirmWareVersion(strFirmRes,mapMode) == false)
		{
      throw new JposException(JposConst.JPOS_E_FAILURE,
                              0,
                              "compareFirmwareVersion:Error Happen."
                             );
		}

		// Only the text from "Firmware Version" onwards, and then from the first "(", is scanned.
		// If no "(" is found, the whole reply is scanned instead.
		beginIndex = strFirmRes[0].indexOf("Firmware Version");
		if (beginIndex != -1)
		  devVerLine = strFirmRes[0].substring(beginIndex);
		else
			devVerLine = strFirmRes[0];

		beginIndex = devVerLine.indexOf("(");
		if (beginIndex != -1)
		  devVerStr = devVerLine.substring(beginIndex);
		else
			devVerStr = strFirmRes[0];

		// バージョン文字列から、バージョンを抽出
		fNUM = false;
		iY = 0;
		// Same six-digit run scan as for the file name; a reply without six digits in a row raises
		// JPOS_E_FAILURE.
		for(iX = 0 ; iX < devVerStr.length() ; iX++)
		{
			if(fNUM == false)
			{
				if(devVerStr.charAt(iX) >= '0' && devVerStr.charAt(iX) <= '9')
				{
					fNUM = true;
					iDevVer[iY] = devVerStr.charAt(iX);
					iY = 1;
				}
			}
			else
			{
				if(devVerStr.charAt(iX) >= '0' && devVerStr.charAt(iX) <= '9')
				{
					iDevVer[iY] = devVerStr.charAt(iX);
					iY++;
					if(iY >= 6)
						break;
				}
				else
				{
					fNUM = false;
					iDevVer[iY] = devVerStr.charAt(iX);
					iY = 0;
				}
			}
		}

		if(iY != 6)
		{
      throw new JposException(JposConst.JPOS_E_FAILURE,
                              0,
                              "compareFirmwareVersion:Error Happen."
                             );
		}

		// バージョンの比較を行う(1:古い, 2:同じ, 3:新しい, 5:不明)
		if(iFileVer[0] == iDevVer[0] && iFileVer[1] == iDevVer[1] &&
		   iFileVer[2] == iDevVer[2] && iFileVer[3] == iDevVer[3])
		{
		  // The first four digits must match exactly; otherwise the result is 5. The last two are
		  // compared as a number. File "123405" against device "123412": 48*10+53 = 533 and
		  // 49*10+50 = 540, so 533 < 540 gives 1.
		  if(iFileVer[4]*10+iFileVer[5] > iDevVer[4]*10+iDevVer[5])
			  result[0] = 3;
			else if(iFileVer[4]*10+iFileVer[5] < iDevVer[4]*10+iDevVer[5])
			  result[0] = 1;
			else
			  result[0] = 2;
		}
		else
		{
		  result[0] = 5;
		}
  }

	/**
	 * Sends the fixed version request through the data thread and waits for the entry to finish.
	 * It then waits until the data thread clears the version-check flag and returns true with the
	 * reply decoded into strFirmRes[0]. It returns false when no reply data is stored. Both waits
	 * poll every 1 ms with no time limit, so they depend on the data thread completing the entry
	 * and clearing the flag.
	 */
	public boolean getFirmWareVersion(String[] strFirmRes,int mapMode) throws JposException
	{
		byte[] bufData;
		bufData = new byte[] {0x1d, 0x65 , 0x52 , 0x45 , 0x41 , 0x44 , 0x46 , 0x49 , 0x58};
		SendToken   sendToken;

		// The flag is raised before the request is queued, so the data thread is already in
		// version-check mode when the reply arrives.
		_pd.setFWVersionCheck(true);

    _escAttr = makeEscapeAttribute(PTR_S_RECEIPT, mapMode);
    sendToken = _tokenCvr.convertByteArrayToToken(
                                          PTR_S_RECEIPT,
                                          bufData,
                                          _escAttr
                                         );
    SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                    sendToken.Station,
                                                    false);

		// The output ID is registered before the entry is queued, so the data thread has it by the
		// time it processes the entry.
		_pd.setFWOutputID(sendQueueData.OutputID);
    setState(JPOS_S_BUSY);
		_pd.enqueueSendQueue(sendQueueData);

    while (true)
    {
      try
      {
        Thread.sleep(1);
      }
      catch(Exception e) {}
      if(sendQueueData.getDataSendComplete() == true) {
        break;
      }
    }
    // The state goes back to idle before the error check, so a failed send still leaves the
    // service idle.
    setState(JPOS_S_IDLE);
    if (sendQueueData.ErrorStatus != JPOS_SUCCESS){
			throw new JposException(sendQueueData.ErrorStatus,
                              sendQueueData.ErrorExtendStatus,
                              "compareFirmwareVersion:Error Happen."
                             );
    }

		do {
			try {
				Thread.sleep(1);
      }
      catch(Exception e) {}
		} while (_pd.getFWVersionCheck() == true);

		if (_pd.getFWVersionData() != null)
		{
		  // The reply bytes are decoded with the platform default charset.
		  String strBuf = new String(_pd.getFWVersionData());
			  strFirmRes[0] = strBuf;
			return true;
		}

		return false;
	}

  /**
   * DirectIOの実装
	 * @param command  DirectIOコマンド
	 * @param data     int値データ
	 * @param object   送信データ(ByteArrayOutputStream)
	 * @param mapMode	計量モード
   */
  public void directIO(int command, int[] data, java.lang.Object object,int mapMode)
        throws JposException
   {
    SendToken   sendToken;
    byte[]      bufData;

    _logger.log(Level.INFO, "Enter");
    _logger.log(Level.INFO, "command = " + command);

    // Only the binary-send and the four QR level commands pass; every other command is rejected
    // before data or object is touched.
    switch(command)
    {
      // 0:データ送信, 20/21:QRエラー訂正レベル設定/取得, 22/23:MicroQRエラー訂正レベル設定/取得
      case JPOS_FIT_DIO_BIN:
      case JPOS_FIT_DIO_SET_QRERRORLV:
      case JPOS_FIT_DIO_GET_QRERRORLV:
      case JPOS_FIT_DIO_SET_MICROQRERRORLV:
      case JPOS_FIT_DIO_GET_MICROQRERRORLV:
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                0,
                                "directIO:command is illegal."
                               );
    }

    switch(command)
    {
      case JPOS_FIT_DIO_BIN:
    		try
    		{
      		// Only binary send reads object. A non-ByteArrayOutputStream fails the cast, and null
      		// fails on toByteArray; both become JPOS_E_ILLEGAL.
      		bufData = ((ByteArrayOutputStream)object).toByteArray();
    		}
    		catch(Exception e)
    		{
      		throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                  0,
                                  "directIO:object is not ByteArrayOutputStream."
                                 );
    		}
    	break;
      default:
        bufData = new byte[0];
        break;
    }

    switch(command)
    {
      case JPOS_FIT_DIO_SET_QRERRORLV:
        // data must have at least one element. QR accepts levels 0 to 3 and MicroQR 0 to 2, and
        // the converter's field is changed only after the range check passes.
        if(data[0] < 0 || data[0] > 3)
        {
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                  0,
                                  "directIO: QR error level is out of range."
                                 );
        }
        _tokenCvr.qrErrorLevel = data[0];
        _logger.log(Level.INFO, "QRErrorLv = " + data[0]);
        break;

      case JPOS_FIT_DIO_GET_QRERRORLV:
        data[0] = _tokenCvr.qrErrorLevel;
        _logger.log(Level.INFO, "QR error level = " + data[0]);
        break;

      case JPOS_FIT_DIO_SET_MICROQRERRORLV:
        if(data[0] < 0 || data[0] > 2)
        {
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                  0,
                                  "directIO: MicroQR error level is out of range."
                                 );
        }
        _tokenCvr.microQRErrorLevel = data[0];
        _logger.log(Level.INFO, "MicroQRErrorLv = " + data[0]);
        break;

      case JPOS_FIT_DIO_GET_MICROQRERRORLV:
        data[0] = _tokenCvr.microQRErrorLevel;
        _logger.log(Level.INFO, "MicroQR error level = " + data[0]);
        break;

      default:
        break;
    }

    // Every command, including the QR get and set ones, continues here and builds a token. For the
    // QR commands it is built from an empty byte array.
    _escAttr = makeEscapeAttribute(PTR_S_RECEIPT, mapMode);
    sendToken = _tokenCvr.convertByteArrayToToken(
                                          PTR_S_RECEIPT,
                                          bufData,
                                          _escAttr
                                         );

    // If the converter keeps the token in its transaction buffer, and then in its rotate buffer,
    // nothing is queued and the call returns at once.
    if(_tokenCvr.bufferEntry(sendToken) == true) {
      return;
    }

    if(_tokenCvr.bufferTurnPrintEntry(sendToken) == true) {
      return;
    }

    SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                    sendToken.Station,
                                                    getAsyncMode());
    boolean isAsync = sendQueueData.isAsync;

    setState(JPOS_S_BUSY);
    _pd.enqueueSendQueue(sendQueueData);

    // In async mode the method returns right after queuing and leaves the state BUSY; only the
    // synchronous path sets it back to idle and checks the error status.
    if(isAsync == false)
    {
      while(true)
      {
        try
        {
          Thread.sleep(1);
        }
        catch(Exception e) {}
        if(sendQueueData.getDataSendComplete() == true) {
          break;
        }
     }
     setState(JPOS_S_IDLE);
     if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
     {
				throw new JposException(sendQueueData.ErrorStatus,
                                sendQueueData.ErrorExtendStatus,
                                "directIO:Error Happen."
                               );
     }
    }

    _logger.log(Level.INFO, "Exit");
  }

  /**
   * UpdateFirmwareの実装
	 * @param firmwareFileName  ファームファイル名称
	 * @param mapMode	計量モード
   */
  public void updateFirmware(String firmwareFileName, int mapMode)
        throws JposException
   {

    File   firmwareFile;
    SendToken   sendToken;

		// The extension is taken from the last "." and compared case-sensitively: ".hx1" when
		// bPR1000 is set, ".hx5" otherwise. A name without "." or with the wrong extension gives
		// extended error 281.
		int beginIndex = firmwareFileName.lastIndexOf(".");
		if (beginIndex != -1)
		{
			String fileExtension = firmwareFileName.substring(beginIndex);
			if(logicalDevice.bPR1000 == true)
			{
				if (fileExtension.equals(".hx1") == false)
				{
            throw new JposException(JposConst.JPOS_E_EXTENDED,281,
                                    "updateFirmware:Bad File.");
				}
			}
			else
			{
				if (fileExtension.equals(".hx5") == false)
				{
            throw new JposException(JposConst.JPOS_E_EXTENDED,281,
                                    "updateFirmware:Bad File.");
				}
			}
		}
		else
		{
      throw new JposException(JposConst.JPOS_E_EXTENDED,281,
                              "updateFirmware:Bad File.");
		}

		// The JposException thrown for a missing file is itself caught by the catch below and
		// replaced with an identical one, so both paths report JPOS_E_NOEXIST.
		try
		{
  		firmwareFile = new File(firmwareFileName);
  		if( firmwareFile.exists() == false)
    	{
        throw new JposException(JposConst.JPOS_E_NOEXIST,
                               "updateFirmware:File Not Found."
                              );
    	}
		}
		catch(Exception e)
		{
       throw new JposException(JposConst.JPOS_E_NOEXIST,
                               "updateFirmware:File Not Found."
                             );
		}

    _escAttr = makeEscapeAttribute(PTR_S_RECEIPT, mapMode);

    try
    {
      // The converter reads the whole file into the token; any failure there, including I/O, is
      // reported as JPOS_E_ILLEGAL.
      sendToken = _tokenCvr.convertFirmwareFileToSendToken(
                                            PTR_S_RECEIPT,
                                            firmwareFileName,
                                            _escAttr
                                           );
    }
    catch(Exception e)
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                              "updateFirmware:Illegal Parameter."
                             );
    }
    // The entry is queued without waiting, so the method returns while the transfer is still
    // running and leaves the state BUSY.
    setState(JPOS_S_BUSY);

    SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                    sendToken.Station,
                                                    false);
    _pd.enqueueSendQueue(sendQueueData);
  }

  public void clearPrintArea()
        throws JposException
  {
  }

  /**
   * CutPaperの実装
   *
   * @param station プリント種類指定
   * @param Data    プリントデータ
   * @param mapMode 計量モード
   */
  public void cutPaper(int station, String Data, int mapMode)
        throws JposException
   {

    // Only the receipt station is supported; every other station is rejected before any
    // conversion.
    if (station != PTR_S_RECEIPT)
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                           "cutPaper:Not Supported."
                          );
    }

    SendToken   sendToken;
    _escAttr = makeEscapeAttribute(station, mapMode);
    sendToken = _tokenCvr.convertStringToSendToken(
                                            station,
                                            Data,
                                            characterSet,
                                            _escAttr,
                                            false);
    // Only the transaction buffer is checked here, not the rotate buffer that printNormal also
    // offers the token to.
    if(_tokenCvr.bufferEntry(sendToken) == true) {
      return;
    }

    SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                    sendToken.Station,
                                                    getAsyncMode());
    boolean isAsync = sendQueueData.isAsync;
    setState(JPOS_S_BUSY);
    _pd.enqueueSendQueue(sendQueueData);
    if(isAsync == false)
    {
      while(true)
      {
        try
        {
          Thread.sleep(1);
        }
        catch(Exception e) {}
        if(sendQueueData.getDataSendComplete() == true) {
          break;
        }
     }
     setState(JPOS_S_IDLE);
     if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
     {
				throw new JposException(sendQueueData.ErrorStatus,
                                sendQueueData.ErrorExtendStatus,
                                "cutPaper:Error Happen."
                               );
     }
    }
  }

  /**
   * PrintNormalの実装
   *
   * @param station プリント種類指定
   * @param Data    プリントデータ
   * @param mapMode 計量モード
   */
  public void printNormal(int station, String Data, int mapMode)
        throws JposException
   {

    if (station != PTR_S_RECEIPT)
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                           "printNormal:Not Supported."
                          );
    }

    SendToken   sendToken;
    _escAttr = makeEscapeAttribute(station, mapMode);
    // The last argument false marks an ordinary print; printImmediate passes true for the same
    // conversion.
    sendToken = _tokenCvr.convertStringToSendToken(
                                            station,
                                            Data,
                                            characterSet,
                                            _escAttr,
                                            false);
    if(_tokenCvr.bufferEntry(sendToken) == true) {
      return;
    }
    // The token is offered to the transaction buffer first and then to the rotate buffer; only if
    // neither keeps it is it queued.
    if(_tokenCvr.bufferTurnPrintEntry(sendToken) == true) {
      return;
    }
    setState(JPOS_S_BUSY);
    SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                    sendToken.Station,
                                                    getAsyncMode());
    boolean isAsync = sendQueueData.isAsync;
    setState(JPOS_S_BUSY);
    _pd.enqueueSendQueue(sendQueueData);
    if(isAsync == false)
    {
      while(true)
      {
        try
        {
          Thread.sleep(1);
        }
        catch(Exception e) {}
        if(sendQueueData.getDataSendComplete() == true) {
          break;
        }
     }
     setState(JPOS_S_IDLE);
     if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
     {
				throw new JposException(sendQueueData.ErrorStatus,
                                sendQueueData.ErrorExtendStatus,
                                "printNormal:Error Happen."
                               );
     }
    }
  }

  /**
   * PrintImmediateの実装
   *
   * @param station プリント種類指定
   * @param Data    プリントデータ
   * @param mapMode 計量モード
   */
  public void printImmediate(int station, String Data, int mapMode)
        throws JposException
   {

    if (station != PTR_S_RECEIPT)
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                           "printImmediate:Not Supported."
                          );
    }

    SendToken sendToken;
    _escAttr = makeEscapeAttribute(station, mapMode);
    // The conversion is flagged as immediate, and the token skips both buffers, so an open
    // transaction or rotate block does not hold it.
    sendToken = _tokenCvr.convertStringToSendToken(
                                            station,
                                            Data,
                                            characterSet,
                                            _escAttr,
                                            true);

    SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                    sendToken.Station,
                                                    false);
    boolean isAsync = sendQueueData.isAsync;
    setState(JPOS_S_BUSY);
    // The entry goes into the priority queue and the method always waits, ignoring asyncMode.
    _pd.enqueueSendQueuePriority(sendQueueData);
    while(true)
    {
      try
      {
        Thread.sleep(1);
      }
      catch(Exception e) {}
      if(sendQueueData.getDataSendComplete() == true) {
        break;
      }
    }
    setState(JPOS_S_IDLE);

    if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
    {
      throw new JposException(sendQueueData.ErrorStatus,
                              sendQueueData.ErrorExtendStatus,
                              "printImmediate:Error Happen."
                             );
    }
  }

  /**
   * TransactionPrintの実装
   *
   * @param station プリント種類指定
   * @param control プリントコントロール
   * @param mapMode 計量モード
   */
  public void transactionPrint(int station, int control, int mapMode)
        throws JposException
   {

    SendToken sendToken;

    // Starting a transaction first ends any rotate print with the false variant. If starting
    // fails, the open transaction is ended and start is tried once more, without checking the
    // second result.
    if (control == PTR_TP_TRANSACTION)
    {
      _tokenCvr.endTurnPrint(false);
      _escAttr = makeEscapeAttribute(station, mapMode);
      boolean fRet = _tokenCvr.startTransaction(station, _escAttr);
      if (fRet == false)
      {
        _tokenCvr.endTransaction();
        _tokenCvr.startTransaction(station, _escAttr);
      }
    }
    else
    {
      _escAttr = makeEscapeAttribute(station, mapMode);

      // Any control other than start is handled as an end. A pending rotate trailer is added to
      // the transaction buffer before it is closed.
      sendToken = _tokenCvr.makeTurnPrintTrailerToken(station, _escAttr);

      if(sendToken != null) {
        _tokenCvr.bufferEntry(sendToken);
        _tokenCvr.endTurnPrint(true);
      }

      // If ending reports false, nothing is queued and the call returns quietly.
      boolean fRet = _tokenCvr.endTransaction();
      if (fRet == false){
        return;
      }

      // The whole buffered transaction goes out as a single queued entry, using the async rules of
      // the other print methods.
      sendToken = _tokenCvr.getTransactionSendToken();
      SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                      sendToken.Station,
                                                      getAsyncMode());
      boolean isAsync = sendQueueData.isAsync;
      setState(JPOS_S_BUSY);
      _pd.enqueueSendQueue(sendQueueData);
      if(isAsync == false)
      {
        while(true)
        {
          try
          {
            Thread.sleep(1);
          }
          catch(Exception e) {}
          if(sendQueueData.getDataSendComplete() == true) {
            break;
          }
        }
      setState(JPOS_S_IDLE);

      if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
      {
        throw new JposException(sendQueueData.ErrorStatus,
                                sendQueueData.ErrorExtendStatus,
                                "transactionPrint:Error Happen."
                               );
      }
    }
    }
  }

  /**
   * PageModePrintの実装
   *
   * @param control プリントコントロール
   */
  public void pageModePrint(int control)
        throws JposException
   {
  }


  /**
   * PrintBarCodeの実装
   *
   * @param station プリント種類指定
   * @param data    バーコードデータ
   * @param symbology バーコード種類
   * @param height  バーコード高さ(mapModeで指定)
   * @param width   バーコード幅(mapModeで指定)
   * @param alignment 印字位置(PTR_BC_LEFT,PTR_BC_CENTER,PTR_BC_RIGHT)
   * @param textPosition 文字印字位置(PTR_BC_TEXT_NONE,PTR_BC_TEXT_ABOVE,PTR_BC_TEXT_BELOW)
   * @param mapMode   計量モード
   * @param RotateSpecialforRotate 回転プリント指定
   */
  public void printBarCode(int station, String data,
                           int symbology,
                           int height, int width,
                           int alignment, int textPosition,
                           int mapMode,
                           int RotateSpecialforRotate)
        throws JposException
   {
    int      localHeight = 0;
    int      localWidth = 0;
    int      localAlign = 0;

    SendToken   sendToken;

    // One-dimensional symbologies are always allowed. PDF417 depends on Func2DBarcode, QR and
    // MicroQR on FuncDisableQR, and any other symbology is rejected.
    switch(symbology)
    {
      // 1次元バーコード
      case PTR_BCS_UPCA:
      case PTR_BCS_UPCE:
      case PTR_BCS_JAN8:
      case PTR_BCS_JAN13:
      case PTR_BCS_ITF:
      case PTR_BCS_Codabar:
      case PTR_BCS_Code39:
      case PTR_BCS_Code93:
      case PTR_BCS_Code128:
        break;

      // PDF417
      case PTR_BCS_PDF417:
        if(Func2DBarcode == 0)
        {
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                  0,
                                  "printBarCode:Illegal Parameter(symbology)."
                                 );
        }
        break;

      // QRコード/マイクロQRコード
      case PTR_BCS_QRCODE:
      case PTR_BCS_UQRCODE:
        if(FuncDisableQR != 0)
        {
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                  0,
                                  "printBarCode:Illegal Parameter(symbology)."
                                 );
        }
        break;

      default:
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                  0,
                                  "printBarCode:Illegal Parameter(symbology)."
                                 );
    }

    // Height and width must be at least 1 in the caller's units; the upper limits below are
    // checked only after conversion to dots.
    if(height < 1)
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                              0,
                              "printBarCode:Illegal Parameter(height)."
                             );
    }

    if(width < 1)
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                              0,
                              "printBarCode:Illegal Parameter(width)."
                             );
    }

    // The three alignment constants pass through unchanged. Any other value is read as a position
    // in map-mode units, converted to dots, and must lie between 0 and recLineWidth.
    switch(alignment)
    {
      case PTR_BC_LEFT:
      case PTR_BC_CENTER:
      case PTR_BC_RIGHT:
        localAlign = alignment;
        break;
      default:
        localAlign = Converter.convertToDot(alignment, mapMode);
        if( localAlign < 0 || localAlign > recLineWidth){
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                  0,
                                  "printBarCode:Illegal Parameter(alignment)."
                                 );
        }
    }

    switch(textPosition)
    {
      case PTR_BC_TEXT_NONE:
      case PTR_BC_TEXT_ABOVE:
      case PTR_BC_TEXT_BELOW:
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                0,
                                "printBarCode:Illegal Parameter(textPosition)."
                               );
    }

      localHeight = Converter.convertToDot(height, mapMode);
      localWidth = Converter.convertToDot(width, mapMode);

        // For QR the height is read as a size setting. A value outside 1 to 16 is replaced by 3
        // rather than rejected, while the width must lie between G_QRCODE_MIN_DOT and
        // recLineWidth.
        if(symbology == PTR_BCS_QRCODE)
        {
        	if(localHeight < 1 || localHeight > 0x10)
        		localHeight = 3;
        	if(localWidth < G_QRCODE_MIN_DOT || localWidth > recLineWidth)
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        0,
                        "printBarCode:Illegal Parameter(width)."
                       );
        }

        // MicroQR follows the same rules as QR, with its own minimum width G_UQRCODE_MIN_DOT.
        if(symbology == PTR_BCS_UQRCODE)
        {
        	if(localHeight < 1 || localHeight > 0x10)
        		localHeight = 3;
        	if(localWidth < G_UQRCODE_MIN_DOT || localWidth > recLineWidth)
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        0,
                        "printBarCode:Illegal Parameter(width)."
                       );
        }


        if(symbology == PTR_BCS_PDF417)
        {
          // The PDF417 limits depend on the rotateSpecial property, not on the
          // RotateSpecialforRotate argument. Unrotated, the width is capped by recLineWidth;
          // rotated by 90, the height is capped by recLineWidth and the width by
          // G_PDF417_MAXWIDTH.
          if(rotateSpecial != PTR_RP_RIGHT90 && rotateSpecial != PTR_RP_LEFT90)
          {
            if(localHeight < G_PDF417_MINHEIGHT || localHeight > G_PDF417_MAXHEIGHT)
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						0,
						"printBarCode:Illegal Parameter(height)."
					   );

        	if(localWidth < G_PDF417_MINWIDTH || localWidth > recLineWidth)
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        0,
                        "printBarCode:Illegal Parameter(width)."
                       );
          }
          else
          {
            // 90度回転時は高さと幅の上限を入れ替える
            if(localHeight < G_PDF417_MINHEIGHT || localHeight > recLineWidth)
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						0,
						"printBarCode:Illegal Parameter(height)."
					   );

        	if(localWidth < G_PDF417_MINWIDTH || localWidth > G_PDF417_MAXWIDTH)
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        0,
                        "printBarCode:Illegal Parameter(width)."
                       );
          }
        }
        else
        {
    		// Every non-PDF417 symbology, QR included, must have a height of at most 255 dots
    		// after conversion.
    		if(localHeight > 255)
    		{
    			throw new JposException(JposConst.JPOS_E_ILLEGAL,
    					0,
    					"printBarCode:Illegal Parameter(height)."
    				   );
    		}
        }

        // When rotateSpecial is 90 degrees, the width limit is the bit-image vertical maximum,
        // with a separate value for 2-color printers; otherwise it is the line width. maxWidth is
        // also passed to the converter.
        int maxWidth = 0;
        if(rotateSpecial == PTR_RP_RIGHT90 || rotateSpecial == PTR_RP_LEFT90)
        {
            if(isCapRec2Color)
            {
                maxWidth = G_BITIMAGE_MAX_VLINE_2C;

                if(localWidth > maxWidth)
        		{
        			throw new JposException(JposConst.JPOS_E_ILLEGAL,
        					0,
        					"printBarCode:Illegal Parameter(width)."
        				   );
        		}
        	}
        	else
        	{
          		maxWidth = G_BITIMAGE_MAX_VLINE;
        		
        		if(localWidth > maxWidth)
        		{
        			throw new JposException(JposConst.JPOS_E_ILLEGAL,
        					0,
        					"printBarCode:Illegal Parameter(width)."
        				   );
        		}
        	}
        }
        else
        {
            maxWidth = recLineWidth;
        }

        if(localWidth > maxWidth)
        {
        	throw new JposException(JposConst.JPOS_E_ILLEGAL,
        			0,
        			"printBarCode:Illegal Parameter(width)."
        		   );
        }

        // 回転指定をトークン変換用の回転モード(1:通常,2:左90度,3:右90度,4:180度)に変換する
        int rotateMode = G_BARCODE_NORMAL;
        // An argument of PTR_RP_NORMAL defers to the rotateSpecial property; any other rotation
        // argument wins. Example: argument normal with the property at left 90 gives
        // G_BARCODE_LEFT90.
        switch(RotateSpecialforRotate)
        {
        	case PTR_RP_NORMAL:
        		switch(rotateSpecial)
        		{
        			case PTR_RP_NORMAL:
        				rotateMode = G_BARCODE_NORMAL;
        				break;
        			case PTR_RP_RIGHT90:
        				rotateMode = G_BARCODE_RIGHT90;
        				break;
        			case PTR_RP_LEFT90:
        				rotateMode = G_BARCODE_LEFT90;
        				break;
        			case PTR_RP_ROTATE180:
        				rotateMode = G_BARCODE_ROTATE180;
        				break;
        			default:
        				break;
        		}
        		break;
        	case PTR_RP_RIGHT90:
        		rotateMode = G_BARCODE_RIGHT90;
        		break;
        	case PTR_RP_LEFT90:
        		rotateMode = G_BARCODE_LEFT90;
        		break;
        	case PTR_RP_ROTATE180:
        		rotateMode = G_BARCODE_ROTATE180;
        		break;
        	default:
        		break;
        }

        _escAttr = makeEscapeAttribute(station, mapMode);

    	try
        {
    		// Any exception from the converter, such as data that does not fit the symbology,
    		// becomes JPOS_E_ILLEGAL and loses its detail.
    		sendToken = _tokenCvr.convertBarcodeToSendToken(
                                                        station,
                                                        data,
                                                        symbology,
                                                        localHeight,
                                                        localWidth,
                                                        localAlign,
                                                        textPosition,
                                                        rotateMode,
                                                        recLineWidth,
                                                        maxWidth,
                                                        characterSet,
                                                        _escAttr
                                                       );
    	}
    	catch(Exception e)
    	{
    		throw new JposException(JposConst.JPOS_E_ILLEGAL,
    				"printBarCode:Illegal Parameter."
          );
        }

      // Only the transaction buffer is offered the token; a barcode is never placed in the rotate
      // buffer here.
      if(_tokenCvr.bufferEntry(sendToken) == true)
      {
        return;
      }

      SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                      sendToken.Station,
                                                      getAsyncMode());
      boolean isAsync = sendQueueData.isAsync;
      setState(JPOS_S_BUSY);
      _pd.enqueueSendQueue(sendQueueData);

      if(isAsync == false)
      {
        while(true)
        {
          try
          {
            Thread.sleep(1);
          }
          catch(Exception e) {}
          if(sendQueueData.getDataSendComplete() == true){
            break;
          }
        }
        setState(JPOS_S_IDLE);

        if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
        {
          throw new JposException(sendQueueData.ErrorStatus,
                                  sendQueueData.ErrorExtendStatus,
                                  "printBarCode:Error Happen."
                                 );
        }
      }
  }

  /**
   * RotatePrintの実装
   *
   * @param station プリント種類指定
   * @param rotation 回転方向
   * @param mapMode 計量モード
   */
  public void rotatePrint(int station, int rotation, int mapMode)
        throws JposException
  {
    SendToken sendToken;

    switch(rotation)
    {
      // 回転の解除
      case PTR_RP_NORMAL:
        // Ending a rotation inside a transaction only adds the trailer to the transaction buffer
        // and ends the rotate print; nothing is sent until the transaction ends.
        if(_tokenCvr.isTransaction())
        {
          _escAttr = makeEscapeAttribute(station, mapMode);
          sendToken = _tokenCvr.makeTurnPrintTrailerToken(station, _escAttr);
          if(sendToken == null)
          {
            _logger.log(Level.INFO, "No Data.");
            return;
          }
          _tokenCvr.bufferEntry(sendToken);
          _tokenCvr.endTurnPrint(true);
          return;
        }

        // A 180-degree block with no 90-degree rotation active is closed inside the converter and
        // nothing is sent here.
        if(!_tokenCvr.isTurnRightOrLeft() && _tokenCvr.is180TurnPrint())
        {
          _tokenCvr.end180TurnPrint();
          return;
        }

        _escAttr = makeEscapeAttribute(station, mapMode);
        // The collected rotate data comes back as one token. Null means no rotation is active,
        // which is only logged, not raised as an error.
        sendToken = _tokenCvr.getRotateToken(_escAttr.LineSpacing);
        if(sendToken == null)
        {
          _logger.log(Level.INFO, "Already Excecute rotatePrint.");
          return;
        }
        _tokenCvr.endTurnPrint(true);

        SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                        sendToken.Station,
                                                        getAsyncMode());
        boolean isAsync = sendQueueData.isAsync;
        setState(JPOS_S_BUSY);
        _pd.enqueueSendQueue(sendQueueData);

        if(isAsync == false)
        {
          while(true)
          {
            try
            {
              Thread.sleep(1);
            }
            catch(Exception e) {}
            if(sendQueueData.getDataSendComplete() == true) {
              break;
            }
          }
          setState(JPOS_S_IDLE);

          if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
          {
            throw new JposException(sendQueueData.ErrorStatus,
                                    sendQueueData.ErrorExtendStatus,
                                    "rotatePrint:Error Happen."
                                   );
          }
        }
        break;

      // 右90度(バーコード/ビットマップ指定付きを含む)
      case PTR_RP_RIGHT90:
      // These numeric codes are handled exactly like PTR_RP_RIGHT90.
      case 4353:
      case 8449:
      case 12545:
        if(_tokenCvr.isTransaction())
        {
          _escAttr = makeEscapeAttribute(station, mapMode);
          // Inside a transaction, the rotation start is added to the transaction buffer, the
          // combined transaction-and-rotate flag is set and 180-degree printing is cleared. A null
          // token means a rotation is already active.
          sendToken = _tokenCvr.makeTurnSendToken (station, true, _escAttr);
          if(sendToken == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                    "rotatePrint:Already Excecute rotatePrint."
                                   );
          }
          _tokenCvr.setIsTranAndRotate90(true);
          setRec180TurnPrint(false);
          _tokenCvr.bufferEntry(sendToken);
          return;
        }

        _escAttr = makeEscapeAttribute(station, mapMode);
        // Outside a transaction the converter starts collecting; a result of 1 is reported as a
        // rotation already in progress.
        if(_tokenCvr.startTurnPrint(station, true, _escAttr) == 1)
        {
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                  "rotatePrint:Already Excecute rotatePrint."
                                 );
        }
        setRec180TurnPrint(false);
        break;

      // 左90度(バーコード/ビットマップ指定付きを含む)
      case PTR_RP_LEFT90:
      // These numeric codes are handled exactly like PTR_RP_LEFT90, using the same steps with the
      // direction flag false.
      case 4354:
      case 8450:
      case 12546:
        if(_tokenCvr.isTransaction())
        {
          _escAttr = makeEscapeAttribute(station, mapMode);
          sendToken = _tokenCvr.makeTurnSendToken (station, false, _escAttr);
          if(sendToken == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                    "rotatePrint:Already Excecute rotatePrint."
                                   );
          }
          _tokenCvr.setIsTranAndRotate90(true);
          setRec180TurnPrint(false);
          _tokenCvr.bufferEntry(sendToken);
          return;
        }
        _escAttr = makeEscapeAttribute(station, mapMode);
        if(_tokenCvr.startTurnPrint(station, false, _escAttr) == 1)
        {
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                  "rotatePrint:Already Excecute rotatePrint."
                                 );
        }
        setRec180TurnPrint(false);
        break;

     // 180度(バーコード/ビットマップ指定付きを含む)
     case PTR_RP_ROTATE180:
     // These numeric codes are handled exactly like PTR_RP_ROTATE180.
     case 4355:
     case 8451:
     case 12547:
        if(_tokenCvr.isTransaction())
        {
          _escAttr = makeEscapeAttribute(station, mapMode);
          sendToken = _tokenCvr.make180TurnSendToken(station, true, _escAttr);
          if(sendToken == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                    "rotatePrint:Already Excecute rotatePrint."
                                   );
          }
          setRec180TurnPrint(true);
          _tokenCvr.bufferEntry(sendToken);
          return;
        }

        _escAttr = makeEscapeAttribute(station, mapMode);
        // Outside a transaction, 180-degree printing is started in the converter and flagged. A
        // false result means it was already active.
        if(_tokenCvr.start180TurnPrint() == false)
        {
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                  "rotatePrint:Already Excecute rotatePrint."
                                 );
        }
        setRec180TurnPrint(true);
        break;
      default:
        // An unknown rotation is ignored without an error.
        break;
    }
  }

  /**
   * ValidateDataの実装
   *
   * @param station ステーション種類
   * @param Data    プリントデータ
   * @param mapMode 計量モード
   */
  public void validateData(int station, String Data, int mapMode)
        throws JposException
  {
    int     ibuf;
    int     validateResult;
    boolean isCR = false;

    if(station != PTR_S_RECEIPT) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                              "validateData:Illegal Parameter."
                             );
    }

    _escAttr = makeEscapeAttribute(station, mapMode);
    SendToken   sendToken = _tokenCvr.convertStringToSendToken(
                                                    station,
                                                    Data,
                                                    characterSet,
                                                    _escAttr,
                                                    false);
    // The data goes through the same conversion as a print. After the escape sequences are built,
    // the first token in the list is dropped and only the rest are checked.
    _tokenCvr.escCreate(sendToken);
    sendToken.TokenList.deQueue();

    validateResult = 0;
    do
    {
      // Each token's check result is kept if it is higher than the previous ones. The highest
      // decides: 0 passes, 1 gives JPOS_E_ILLEGAL and 2 gives JPOS_E_FAILURE.
      ibuf = _tokenCvr.validateCheck((Token)sendToken.TokenList.deQueue(), isCapRec2Color);
      if(validateResult < ibuf) {
        validateResult = ibuf;
      }
    } while(sendToken.TokenList.isEmpty() == false) ;
    switch(validateResult)
    {
      case 1:
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                "validateData:Result.");
      case 2:
        throw new JposException(JposConst.JPOS_E_FAILURE,
                                "validateData:Result.");
      case 0:
      default:
        break;
    }
  }

  /**
   * Each call uses up a new output ID, even for internal requests such as the NVRAM size query.
   * The error fields start at 0, which is JPOS_SUCCESS.
   */
  private SendQueueData makeSendQueueData(SendToken st, int station, boolean isAsync)
  {
    SendQueueData sq = new SendQueueData();
    sq.Target = station;
    sq.sendToken = st;
    sq.OutputID = assignOutputID();
    sq.NotifyObject = this;

    sq.isAsync = isAsync;
    sq.ErrorStatus = 0;
    sq.ErrorExtendStatus = 0;
    sq.isSended = false;
    sq.isRetry = false;
    return sq;
  }

  /**
   * Takes a new snapshot of the current properties for every conversion, so a property change
   * affects only calls made after it.
   */
  private EscapeAttribute makeEscapeAttribute(int station, int mapMode)
  {
    EscapeAttribute escAtr = new EscapeAttribute();
    escAtr.Station             = station;
    escAtr.FontSizeNo          = fontSizeNo;
    // The spacing is narrowed to a byte. Values up to 127, which the two-argument setter
    // guarantees, pass unchanged; 200 from the unchecked setter would become -56.
    escAtr.LineSpacing         = (byte)recLineSpacing;
    escAtr.RecLineChars        = recLineChars;
    escAtr.RecLineCharsList    = recLineCharsList;
    escAtr.RecLetterQuality    = recLetterQuality;
    // The getter recalculates recLinesToPaperCut from the current spacing, so the snapshot
    // reflects the spacing even if nothing else refreshed it.
    escAtr.RecLinesToPaperCut  = getRecLinesToPaperCut();
    escAtr.CharacterSet        = characterSet;
    escAtr.MapMode             = mapMode;
    escAtr.Smoothing           = smoothing;
    escAtr.rotateSpecial       = rotateSpecial;
    escAtr.RecLineWidth        = recLineWidth;
    escAtr.isCapRec2Color      = isCapRec2Color;
    escAtr.Hrate               = 1;
    escAtr.Wrate               = 1;
    escAtr.PageTurn            = false;
    escAtr.isTurnRightOrLeft   = _tokenCvr.isTurnRightOrLeft();
    escAtr.isTranAndRotate90   = _tokenCvr.getIsTranAndRotate90();

       escAtr.Func2DBarcode     =  Func2DBarcode            ;
       escAtr.FuncPrintSpeedMax =  FuncPrintSpeedMax        ;
       escAtr.FuncPNESense      =  FuncPNESense             ;
       escAtr.FuncConvertKanji  =  FuncConvertKanji         ;
       escAtr.FuncFontC         =  FuncFontC                ;
       escAtr.DefaultFont       =  DefaultFont              ;
       escAtr.FuncDisableQR     =  FuncDisableQR            ;

    return escAtr;
  }

  /**
   * 出力のIDを払い出す(1～65535で循環)
     *
     * @return 出力のＩＤ
   */
  private int assignOutputID()
  {
    // Counts up and wraps to 1 once the next value would pass G_OUTPUTID_MAX. It is not
    // synchronized, so callers on different threads may interleave.
    try
    {
      outputID++;
      if(outputID > G_OUTPUTID_MAX) {
        outputID = 1;
      }
    }
    catch(Exception e)
    {
      outputID = 1;
    }

    return outputID;
  }

  /**
   * Releases this object's monitor and waits until freeLock calls notify. Because the synchronized
   * setters share that monitor, they can run while a caller waits here.
   */
  public synchronized void getLock()
  {
    try
    {
      wait();
    }
    catch(Exception e)
    {
      _logger.log(Level.SEVERE, "Main Thread can not wait.");
    }
  }

  /**
   * Wakes one thread waiting in getLock. It does nothing if none is waiting, since notify does not
   * queue the wake-up.
   */
  public synchronized void freeLock()
  {
    try
    {
      notify();
    }
    catch(Exception e)
    {
      _logger.log(Level.SEVERE, "Main Thread can not notify.");
    }
  }
  
  /**
   * PrintBitmap
   *
   * @param station プリント種類指定
   * @param fileName filename
   * @param width ビットマップ幅(mapModeで指定)
   * @param alignment 印字位置
   * @param mapMode 計量モード
   */

  public void printBitmap(int station, String fileName, int width, int alignment, int mapMode)
      throws JposException
  {
    int[]          bitmapArrayData = null;
    int[]          bitmapArrayData2 = null;
    byte[]         sendMonoData = null;
    
    byte[]         send2Data = null;
    int            align = 0;
    
    boolean        is2Color = false;	  // 2色データ有無
    boolean        is1bit = false;		  // 1bit図形フラグ
    boolean        fRotate = false;
    SendToken      sendToken;
    
    File           bmpFile;
    
    try
    {
      // The JposException for a missing file is caught by the catch below and replaced by an
      // identical JPOS_E_NOEXIST.
      bmpFile = new File(fileName);
      if( bmpFile.exists() == false)
      {
        throw new JposException(JposConst.JPOS_E_NOEXIST,
            0,
            "printBitmap:File Not Found."
        );
      }
    }
    catch(Exception e)
    {
      throw new JposException(JposConst.JPOS_E_NOEXIST,
          0,
          "printBitmap:File Not Found."
      );
    }
    
    BitmapReader reader = new BitmapReader(bmpFile);
    int setx;
    int sety;
    int bitmapWidthParByte;		// 図形幅（右詰めspace分含む）
    
    try
    {
      reader.read();
      
      int localBiBitCount;
      // On 2-color printers only 1, 4 and 8 bits per pixel are accepted; 1-bit images are marked
      // so that no second plane is built. Single-color printers skip this check and always take
      // the mono path.
      if(isCapRec2Color) // 2色モデルの場合
      {
        localBiBitCount = reader.getIs2Color();
        
        switch(localBiBitCount)
        {
          case 1:
            is2Color = true;
            is1bit = true;
            break;
          case 4:
          case 8:
            is2Color = true;
            break;
          default:
            throw new JposException(JposConst.JPOS_E_EXTENDED,
                207,
                "printBitmap:Bitmap File Bad Format."
            );
        }
      }
      
      // 変換する幅をセットする
      int convWidth = 0;
      // PTR_BM_ASIS keeps the file's pixel width; any other width is converted from map-mode units
      // to dots, and the reader rescales and dithers to that width.
      if(width == PTR_BM_ASIS)
      {
        convWidth = reader.getWidth();
      }
      else
      {
        convWidth = Converter.convertToDot(width, mapMode);
      }
      
      if(is2Color)
      {
        reader.resizeDitherPixColor(convWidth);
      }
      else
      {
        reader.resizeDitherPixMono(convWidth);
      }
      
      bitmapArrayData = reader.getPixMono();
      if(is2Color)
      {
        bitmapArrayData2 = reader.getPixColor();
      }
      
      // The size is read after resizing, so the limits below apply to the printed size.
      setx = reader.getWidth();
      sety = reader.getHeight();
      
      // The bitmap must fit the line width and be at most 831 dots tall on 2-color printers or
      // 1662 otherwise, the same heights used for the page-mode area.
      if(isCapRec2Color) // 2色モデルの場合
      {
        if(setx > recLineWidth)
        {
          throw new JposException(JposConst.JPOS_E_EXTENDED,
              206,
              "printBitmap:Too Large Bitmap(width)."
          );
        }
        else if(sety > 831)
        {
          throw new JposException(JposConst.JPOS_E_EXTENDED,
              206,
              "printBitmap:Too Large Bitmap(height)."
          );
        }
      }
      else
      {
        if(setx > recLineWidth)
        {
          throw new JposException(JposConst.JPOS_E_EXTENDED,
              206,
              "printBitmap:Too Large Bitmap(width)."
          );
        }
        else if(sety > 1662)
        {
          throw new JposException(JposConst.JPOS_E_EXTENDED,
              206,
              "printBitmap:Too Large Bitmap(height)."
          );
        }
      }
      
      // When letter quality is off, centering and right alignment use half the line width. With
      // 576 dots and a 200-dot bitmap, center gives 188 and right gives 376 with quality on, or 44
      // and 88 with it off. A bitmap wider than half the line can produce a negative offset.
      switch(alignment)
      {
        case PTR_BM_LEFT:
          align = 0;
          break;
        case PTR_BM_CENTER:
          if(getRecLetterQuality())
          {
            align = (recLineWidth - setx)/2;
          }
          else
          {
            align = ((recLineWidth / 2)- setx)/2;
          }
          
          break;
        case PTR_BM_RIGHT:
          if(getRecLetterQuality())
          {
            align = recLineWidth - setx;
          }
          else
          {
            align = recLineWidth / 2 - setx;
          }
          
          break;
        default:
          // An explicit position must leave room for the bitmap, counted at twice its width when
          // quality is off. setx then grows by the offset, so it marks the right edge including
          // left padding.
          align = Converter.convertToDot(alignment, mapMode);
          if(getRecLetterQuality())
          {
            if((align + setx) > recLineWidth)
            {
              throw new JposException(JposConst.JPOS_E_ILLEGAL,
                  0,
                  "printBitmap:Illegal Parameter(alignment)."
              );
            }
            else
            {
              
              setx = setx + align;
            }
          }
          else
          {
            if((align + setx*2) > recLineWidth)
            {
              throw new JposException(JposConst.JPOS_E_ILLEGAL,
                  0,
                  "printBitmap:Illegal Parameter(alignment)."
              );
            }
            else
            {
              setx = setx + align;
            }
          }
      }
      
      // 転送データワード幅計算
      int realBitmapWidthParByte = 0;	// 実際の印字キャラクタの幅
      fRotate = false;
      
      // Bytes per row round up: a setx of 200 gives 25, and 203 gives 26.
      if((setx%8) > 0)	// 8の倍数ではない場合
      {
        bitmapWidthParByte = (setx/8) + 1;
        realBitmapWidthParByte = ((setx - align)/8) + 1;
      }
      else	// 8の倍数の場合
      {
        bitmapWidthParByte = (setx/8);
        realBitmapWidthParByte = ((setx - align)/8);
      }
      
      // bitmap変換処理
      if((alignment == PTR_BM_LEFT) ||
          (alignment == PTR_BM_CENTER) ||
          (alignment == PTR_BM_RIGHT))
      {
        // For the three alignment constants the raster has no left padding; the alignment constant
        // itself is passed to convertBitmapToken. Explicit positions are built into the raster as
        // white columns.
        sendMonoData = convertBitmapToByteArray(setx,sety,fRotate,0,bitmapWidthParByte,bitmapArrayData);
        // The second plane is built only for 2-color images that are not 1-bit. A 1-bit image on a
        // 2-color printer still uses the two-plane token, with a null second plane.
        if(is2Color == true && is1bit == false)
        {
          send2Data = convertBitmapToByteArray(setx,sety,fRotate,0,bitmapWidthParByte,bitmapArrayData2);
        }
      }
      else
      {
        sendMonoData = convertBitmapToByteArray(setx,sety,fRotate,align,bitmapWidthParByte,bitmapArrayData);
        if(is2Color == true && is1bit == false)
        {
          send2Data = convertBitmapToByteArray(setx,sety,fRotate,align,bitmapWidthParByte,bitmapArrayData2);
        }
      }
    }
    catch(JposException e)
    {
      throw e;
    }
    catch(IOException e)
    {
      throw new JposException(JposConst.JPOS_E_EXTENDED,
          207,
          "printBitmap:Bitmap File Bad Format."
      );
    }
    catch(Exception e)
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          0,
          "printBitmap:Error Happen."
      );
    }
    
    _escAttr = makeEscapeAttribute(station, mapMode);
    if(is2Color)
    {
      sendToken = _tokenCvr.convertBitmapToken(station,
          alignment,
          sendMonoData,
          send2Data,
          bitmapWidthParByte,
          setx,
          sety,
          false,
          _escAttr);
    }
    else
    {
      sendToken = _tokenCvr.convertBitmapToken(station,
          alignment,
          sendMonoData,
          bitmapWidthParByte,
          setx,
          sety,
          false,
          _escAttr);
    }
    
    // Only the transaction buffer is offered the token; a bitmap is not placed in the rotate
    // buffer here.
    if(_tokenCvr.bufferEntry(sendToken) == true) {
      return;
    }
    SendQueueData sendQueueData = makeSendQueueData(sendToken,
        sendToken.Station,
        getAsyncMode());
    boolean isAsync = sendQueueData.isAsync;
    setState(JPOS_S_BUSY);
    _pd.enqueueSendQueue(sendQueueData);
    
    if(isAsync == false)
    {
      while(true)
      {
        try
        {
          Thread.sleep(1);
        }
        catch(Exception e) {}
        if(sendQueueData.getDataSendComplete() == true) {
          break;
        }
      }
      setState(JPOS_S_IDLE);
      
      if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
      {
        throw new JposException(sendQueueData.ErrorStatus,
            sendQueueData.ErrorExtendStatus,
            "printBitmap:Error Happen."
        );
      }
    }
  }
  
  /**
   * PrintMemoryBitmap
   *
   * @param station プリント種類指定
   * @param data    ビットマップデータ
   * @param type    データ種類
   * @param width ビットマップ幅(mapModeで指定)
   * @param alignment 印字位置
   * @param mapMode 計量モード
   */
  public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment, int mapMode)
      throws JposException
  {
    int[]          bitmapArrayData = null;
    int[]          bitmapArrayData2 = null;
    byte[]         sendMonoData = null;
    
    byte[]         send2Data = null;
    int            align = 0;
    
    boolean        is2Color = false;	  // 2色データ有無
    boolean        is1bit = false;		  // 1bit図形フラグ
    boolean        fRotate = false;
    SendToken      sendToken;
    
    BitmapReader   reader = new BitmapReader(null);
    int setx;
    int sety;
    int bitmapWidthParByte;		// 図形幅（右詰めspace分含む）
    
    try
    {
      // Works like printBitmap but decodes the bytes in data instead of reading a file; the type
      // argument does not affect the decoding.
      reader.readMemory(data);
      
      int localBiBitCount;
      if(isCapRec2Color) // 2色モデルの場合
      {
        localBiBitCount = reader.getIs2Color();
        
        switch(localBiBitCount)
        {
          case 1:
            is2Color = true;
            is1bit = true;
            break;
          case 4:
          case 8:
            is2Color = true;
            break;
          default:
            throw new JposException(JposConst.JPOS_E_EXTENDED,
                207,
                "printMemoryBitmap:Bitmap File Bad Format."
            );
        }
      }
      
      // 変換する幅をセットする
      int convWidth = 0;
      if(width == PTR_BM_ASIS)
      {
        convWidth = reader.getWidth();
      }
      else
      {
        convWidth = Converter.convertToDot(width, mapMode);
      }
      
      if(is2Color)
      {
        reader.resizeDitherPixColor(convWidth);
      }
      else
      {
        reader.resizeDitherPixMono(convWidth);
      }
      
      bitmapArrayData = reader.getPixMono();
      if(is2Color)
      {
        bitmapArrayData2 = reader.getPixColor();
      }
      
      setx = reader.getWidth();
      sety = reader.getHeight();
      
      // Same size limits as printBitmap, but a width or height overflow is reported with the same
      // width message.
      if(isCapRec2Color) // 2色モデルの場合
      {
        if(setx > recLineWidth ||
            sety > 831)
        {
          throw new JposException(JposConst.JPOS_E_EXTENDED,
              206,
              "printMemoryBitmap:Too Large Bitmap(width)."
          );
        }
      }
      else
      {
        if(setx > recLineWidth ||
            sety > 1662)
        {
          throw new JposException(JposConst.JPOS_E_EXTENDED,
              206,
              "printMemoryBitmap:Too Large Bitmap(width)."
          );
        }
      }
      
      // Same alignment rules as printBitmap, including the half-width arithmetic when letter
      // quality is off.
      switch(alignment)
      {
        case PTR_BM_LEFT:
          align = 0;
          break;
        case PTR_BM_CENTER:
          if(getRecLetterQuality())
          {
            align = (recLineWidth - setx)/2;
          }
          else
          {
            align = ((recLineWidth / 2)- setx)/2;
          }
          
          break;
        case PTR_BM_RIGHT:
          if(getRecLetterQuality())
          {
            align = recLineWidth - setx;
          }
          else
          {
            align = recLineWidth / 2 - setx;
          }
          
          break;
        default:
          align = Converter.convertToDot(alignment, mapMode);
          if(getRecLetterQuality())
          {
            if((align + setx) > recLineWidth)
            {
              throw new JposException(JposConst.JPOS_E_ILLEGAL,
                  0,
                  "printMemoryBitmap:Illegal Parameter(alignment)."
              );
            }
            else
            {
              
              setx = setx + align;
            }
          }
          else
          {
            if((align + setx*2) > recLineWidth)
            {
              throw new JposException(JposConst.JPOS_E_ILLEGAL,
                  0,
                  "printMemoryBitmap:Illegal Parameter(alignment)."
              );
            }
            else
            {
              setx = setx + align;
            }
          }
      }
      
      // 転送データワード幅計算
      int realBitmapWidthParByte = 0;	// 実際の印字キャラクタの幅
      fRotate = false;
      
      // Bytes per row round up to whole bytes, as in printBitmap.
      if((setx%8) > 0)	// 8の倍数ではない場合
      {
        bitmapWidthParByte = (setx/8) + 1;
        realBitmapWidthParByte = ((setx - align)/8) + 1;
      }
      else	// 8の倍数の場合
      {
        bitmapWidthParByte = (setx/8);
        realBitmapWidthParByte = ((setx - align)/8);
      }
      
      // bitmap変換処理
      if((alignment == PTR_BM_LEFT) ||
          (alignment == PTR_BM_CENTER) ||
          (alignment == PTR_BM_RIGHT))
      {
        sendMonoData = convertBitmapToByteArray(setx,sety,fRotate,0,bitmapWidthParByte,bitmapArrayData);
        if(is2Color == true && is1bit == false)
        {
          send2Data = convertBitmapToByteArray(setx,sety,fRotate,0,bitmapWidthParByte,bitmapArrayData2);
        }
      }
      else
      {
        sendMonoData = convertBitmapToByteArray(setx,sety,fRotate,align,bitmapWidthParByte,bitmapArrayData);
        if(is2Color == true && is1bit == false)
        {
          send2Data = convertBitmapToByteArray(setx,sety,fRotate,align,bitmapWidthParByte,bitmapArrayData2);
        }
      }
    }
    catch(JposException e)
    {
      throw e;
    }
    catch(IOException e)
    {
      throw new JposException(JposConst.JPOS_E_EXTENDED,
          207,
          "printMemoryBitmap:Bitmap File Bad Format."
      );
    }
    catch(Exception e)
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          0,
          "printMemoryBitmap:Error Happen."
      );
    }
    
    _escAttr = makeEscapeAttribute(station, mapMode);
    if(is2Color)
    {
      sendToken = _tokenCvr.convertBitmapToken(station,
          alignment,
          sendMonoData,
          send2Data,
          bitmapWidthParByte,
          setx,
          sety,
          false,
          _escAttr);
    }
    else
    {
      sendToken = _tokenCvr.convertBitmapToken(station,
          alignment,
          sendMonoData,
          bitmapWidthParByte,
          setx,
          sety,
          false,
          _escAttr);
    }		
    // Buffered in an open transaction or queued, with the same async rules as printBitmap.
    if(_tokenCvr.bufferEntry(sendToken) == true) {
      return;
    }
    SendQueueData sendQueueData = makeSendQueueData(sendToken,
        sendToken.Station,
        getAsyncMode());
    boolean isAsync = sendQueueData.isAsync;
    setState(JPOS_S_BUSY);
    _pd.enqueueSendQueue(sendQueueData);
    
    if(isAsync == false)
    {
      while(true)
      {
        try
        {
          Thread.sleep(1);
        }
        catch(Exception e) {}
        if(sendQueueData.getDataSendComplete() == true) {
          break;
        }
      }
      setState(JPOS_S_IDLE);
      
      if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
      {
        throw new JposException(sendQueueData.ErrorStatus,
            sendQueueData.ErrorExtendStatus,
            "printMemoryBitmap:Error Happen."
        );
      }
    }
  }	
  
  /**
   * SetBitmap
   *
   * @param bitmapNumber 登録番号
   * @param station プリント種類指定
   * @param fileName filename(空文字列の場合は登録を削除)
   * @param width ビットマップ幅(mapModeで指定)
   * @param alignment 印字位置
   * @param mapMode 計量モード
   */
  public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment, int mapMode)
      throws JposException
  {
    int[] bitmapArrayData = null;
    int[] bitmapArrayData2 = null;
    byte[] sendMonoData = null;
    byte[] send2Data = null;
    
    int align = 0;
    
    boolean is2Color = false;	  // 2色データ有無
    boolean fRotate = false;
    
    int localNVRAMSize = -1;
    // The accepted bitmap numbers run from G_BITMAPNO_MIN to G_BITMAPNO_L1 when bPR510II is set,
    // and to G_BITMAPNO_MAX otherwise.
    if (logicalDevice.bPR510II == true)
    {
      if(bitmapNumber < G_BITMAPNO_MIN || bitmapNumber > G_BITMAPNO_L1)
      {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            0,
            "setBitmap:Illegal BitmapNumber."
        );
      }
    }
    else
    {
      if(bitmapNumber < G_BITMAPNO_MIN || bitmapNumber > G_BITMAPNO_MAX)
      {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            0,
            "setBitmap:Illegal BitmapNumber."
        );
      }
    }

    SendToken   sendToken;

    // An empty file name only builds a delete token for this number, which is queued and awaited
    // at the end. A null file name throws NullPointerException.
    if(fileName.equals(""))
    {
      _escAttr = makeEscapeAttribute(station, mapMode);
      sendToken = _tokenCvr.convertDeleteBitmapToken(station, bitmapNumber, _escAttr);
    }
    else
    {
      File           bmpFile;
      
      try
      {
        bmpFile = new File(fileName);
        if( bmpFile.exists() == false)
        {
          throw new JposException(JposConst.JPOS_E_NOEXIST,
              0,
              "setBitmap:File Not Found."
          );
        }
      }
      catch(Exception e)
      {
        throw new JposException(JposConst.JPOS_E_NOEXIST,
            0,
            "setBitmap:File Not Found."
        );
      }
      
      BitmapReader reader = new BitmapReader(bmpFile);
      int setx;
      int sety;
      int bitmapWidthParByte;		// 図形幅（右詰めspace分含む）
      
      try
      {
        reader.read();
        
        int localBiBitCount;
        if(isCapRec2Color) // 2色モデルの場合
        {
          localBiBitCount = reader.getIs2Color();
          
          // Unlike the print paths, a 1-bit image is registered as mono; only 4-bit and 8-bit
          // images become two-plane data.
          switch(localBiBitCount)
          {
            case 1:
              is2Color = false;
              break;
              
            case 4:
            case 8:
              is2Color = true;
              break;
              
            default:
              throw new JposException(JposConst.JPOS_E_EXTENDED,
                  207,
                  "printBitmap:Bitmap File Bad Format."
              );
          }
        }
        
        // 変換する幅をセットする
        int convWidth = 0;
        if(width == PTR_BM_ASIS)
        {
          convWidth = reader.getWidth();
        }
        else
        {
          convWidth = Converter.convertToDot(width, mapMode);
        }
        
        if(is2Color)
        {
          reader.resizeDitherPixColor(convWidth);
        }
        else
        {
          reader.resizeDitherPixMono(convWidth);
        }
        
        bitmapArrayData = reader.getPixMono();
        if(is2Color)
        {
          bitmapArrayData2 = reader.getPixColor();
        }
        
        setx = reader.getWidth();
        sety = reader.getHeight();
        
        if(isCapRec2Color) // 2色モデルの場合
        {
          // Registered bitmaps may be up to 2304 dots long. While a left or right rotation is
          // active the axes swap, so the height is limited by the line width and the width by
          // 2304.
          if(_tokenCvr.isTurnRightOrLeft() == true)
          {
            if(sety > recLineWidth || setx > 2304)
            {
              throw new JposException(JposConst.JPOS_E_EXTENDED,
                  206,
                  "setBitmap:Too Large Bitmap."
              );
            }
          }
          else
          {
            if(setx > recLineWidth || sety > 2304)
            {
              throw new JposException(JposConst.JPOS_E_EXTENDED,
                  206,
                  "setBitmap:Too Large Bitmap."
              );
            }
          }
        }
        else
        {
          if(_tokenCvr.isTurnRightOrLeft() == true)
          {
            if(sety > recLineWidth || setx > 2304)
            {
              throw new JposException(JposConst.JPOS_E_EXTENDED,
                  206,
                  "setBitmap:Too Large Bitmap."
              );
            }
          }
          else
          {
            if(setx > recLineWidth || sety > 2304)
            {
              throw new JposException(JposConst.JPOS_E_EXTENDED,
                  206,
                  "setBitmap:Too Large Bitmap."
              );
            }
          }
        }
        
        switch(alignment)
        {
          case PTR_BM_LEFT:
            align = 0;
            break;
          case PTR_BM_CENTER:
            if(getRecLetterQuality())
            {
              align = (recLineWidth - setx)/2;
            }
            else
            {
              align = ((recLineWidth / 2)- setx)/2;
            }
            
            break;
          case PTR_BM_RIGHT:
            if(getRecLetterQuality())
            {
              align = recLineWidth - setx;
            }
            else
            {
              align = recLineWidth / 2 - setx;
            }
            
            break;
          default:
            // The explicit position is checked here, and the offset is added below for every
            // alignment.
            align = Converter.convertToDot(alignment, mapMode);
            if(getRecLetterQuality())
            {
              if((align + setx) > recLineWidth)
              {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    0,
                    "setBitmap:Illegal Parameter(alignment)."
                );
              }
            }
            else
            {
              if((align + setx*2) > recLineWidth)
              {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    0,
                    "setBitmap:Illegal Parameter(alignment)."
                );
              }
            }
        }
        
        // Unlike printBitmap, the offset is always added to the raster. With 576 dots, a 200-dot
        // centered bitmap gives align 188, setx 388 and 49 bytes per row.
        setx = setx + align;
        
        // 転送データワード幅計算
        int realBitmapWidthParByte = 0;	// 実際の印字キャラクタの幅
        fRotate = false;
        
        if((setx%8) > 0)	// 8の倍数ではない場合
        {
          bitmapWidthParByte = (setx/8) + 1;
          realBitmapWidthParByte = ((setx - align)/8) + 1;
        }
        else	// 8の倍数の場合
        {
          bitmapWidthParByte = (setx/8);
          realBitmapWidthParByte = ((setx - align)/8);
        }
        
        // bitmap変換処理
        sendMonoData = convertBitmapToByteArray(setx,sety,fRotate,align,bitmapWidthParByte,bitmapArrayData);
        if(is2Color)
        {
          send2Data = convertBitmapToByteArray(setx,sety,fRotate,align,bitmapWidthParByte,bitmapArrayData2);
        }
      }
      catch(JposException e)
      {
        throw e;
      }
      catch(IOException e)
      {
        throw new JposException(JposConst.JPOS_E_EXTENDED,
            207,
            "setBitmap:Bitmap File Bad Format."
        );
      }
      catch(Exception e)
      {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            0,
            "setBitmap:Can not conver Bitmap File."
        );
      }

      // 登録前に同じ番号のビットマップを削除する
      setBitmap(bitmapNumber,station,"",width,alignment,mapMode);

      // NVRAMサイズ要求を流す
      _pd.setNVRAMSize(-1);
      // The stored size is reset to -1 before the query, so an old value cannot pass as the
      // answer. The query is awaited, and after a further 500 ms a value still below 0 means the
      // printer did not answer.
      _escAttr = makeEscapeAttribute(station, mapMode);
      sendToken = _tokenCvr.convertNVRAMSizeToken(
                                            station,
                                            _escAttr
                                          );

      SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                      sendToken.Station,
                                                      false);
      setState(JPOS_S_BUSY);
      _pd.enqueueSendQueue(sendQueueData);

      while(true)
      {
        try
        {
          Thread.sleep(1);
        }
        catch(Exception e) {}
        if(sendQueueData.getDataSendComplete() == true) {
          break;
        }
      }

      setState(JPOS_S_IDLE);

      if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
      {
        throw new JposException(JposConst.JPOS_E_FAILURE,
                                0,
                                "setBitmap:Error Happen."
                         );
      }

      // NVRAMサイズを取得する
      try
      {
        Thread.sleep(500);
      }
      catch(Exception e) {}
      localNVRAMSize = _pd.getNVRAMSize();

      if(localNVRAMSize < 0)
      {
        throw new JposException(JposConst.JPOS_E_FAILURE,
                                0,
                                "setBitmap:Can not get NVRAMSize."
                         );
      }

      // The planes plus 24 bytes must fit in the reported NVRAM size. A mono plane of 49 bytes by
      // 100 rows needs 4900 + 24 = 4924 bytes.
      if( (is2Color) )
      {
         if( (sendMonoData.length + send2Data.length + 24) > localNVRAMSize){
            // NVRAMサイズを超えているのでエラー
             throw new JposException(JposConst.JPOS_E_EXTENDED,
                                       206,
                                       "setBitmap:Too Large Bitmap."
                                      );
         }
         
       }
       else
       {
         if((sendMonoData.length + 24) > localNVRAMSize){
                // NVRAMサイズを超えているのでエラー
             throw new JposException(JposConst.JPOS_E_EXTENDED,
                                       206,
                                       "setBitmap:Too Large Bitmap."
                                       );
         }
             
       }

      _escAttr = makeEscapeAttribute(station, mapMode);
      
      if(is2Color)
      {
        sendToken = _tokenCvr.convertSetBitmapToken(station, bitmapNumber,
            sendMonoData, send2Data, bitmapWidthParByte, setx, sety, true, _escAttr);
      }
      else
      {
        sendToken = _tokenCvr.convertSetBitmapToken(station, bitmapNumber,
            sendMonoData, send2Data, bitmapWidthParByte, setx, sety, false, _escAttr);
      }
      
    }
    
    // Both the delete and the register token take this path. isAsync is always false here, so the
    // call always waits, and any queue error becomes a plain JPOS_E_FAILURE.
    SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                    sendToken.Station,
                                                    false);
    boolean isAsync = sendQueueData.isAsync;
    setState(JPOS_S_BUSY);
    _pd.enqueueSendQueue(sendQueueData);
    
    if(isAsync == false)
    {
       while(true)
       {
          try
          {
             Thread.sleep(1);
          }
          catch(Exception e) {}

          if(sendQueueData.getDataSendComplete() == true) {
             break;
          }
       }
       setState(JPOS_S_IDLE);

       if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
       {
          throw new JposException(JposConst.JPOS_E_FAILURE,
                                  0,
                                  "setBitmap:Error Happen."
                                 );
       }
    }
  }

  /**
   * ビットマップの画素データを1ビット/画素のバイト配列に変換する
   *
   * @param setx 幅(左余白を含む)
   * @param sety 高さ
   * @param fRotate 回転有無
   * @param align 左余白
   * @param bitmapWidthParByte 1ラインのバイト数
   * @param bitmapArrayData 画素データ
   * @return 変換したバイト配列
   */
  public byte[] convertBitmapToByteArray(int setx, int sety, boolean fRotate, int align, int bitmapWidthParByte,
                                         int[] bitmapArrayData)
  {
    // Packs one bit per pixel, most significant bit first, and any non-zero pixel becomes 1. Each
    // source row is setx - align pixels wide, columns below align are white, and bits past setx in
    // the last byte stay 0. With setx 10, pixels 8 and 9 go to bits 7 and 6 of the second byte.
    _byteArray.reset();
    for(int Height = 0; Height < sety; Height++)
    {
      for(int Cnt = 0; Cnt < bitmapWidthParByte; Cnt++)
      {
        byte buf = 0;
        for(int Cnt2 = 0; Cnt2 < 8 && 8 * Cnt + Cnt2 != setx; Cnt2++)
        {
          // 左余白部分は白とする
          if(Cnt * 8 + Cnt2 < align)
          {
            // Shifting binds more loosely than subtraction, so this is 1 << (7 - Cnt2). A set top
            // bit wraps the byte negative, but write still stores the same low 8 bits.
            buf += 0 << 7 - Cnt2;
          }
          else
          {
            int bufBitData = bitmapArrayData[Height * (setx - align) + (8 * Cnt + Cnt2) - align];
            if(bufBitData != 0)
            {
              buf += 1 << 7 - Cnt2;
            }
          }
        }
        _byteArray.write(buf);
      }
    }
    return _byteArray.toByteArray();
  }

  /**
   * ロゴデータを設定する
   *
   * @param location ロゴ位置(1:上部, それ以外:下部)
   * @param data ロゴデータ
   * @param mapMode 計量モード
   */
  public void setLogo(int location, String data, int mapMode)
        throws JposException
  {
    int Cnt = 0;
    _byteArray.reset();
    _escAttr = makeEscapeAttribute(PTR_S_RECEIPT, mapMode);
    // The logo flag is raised before conversion so that the converter treats the data as logo
    // content, and it is cleared again at the end.
    _tokenCvr.setLogoSetFlag(location);
    SendToken sendToken = _tokenCvr.convertStringToSendToken(
                                            PTR_S_RECEIPT,
                                            data,
                                            characterSet,
                                            _escAttr,
                                            false);
    _tokenCvr.escCreate(sendToken);
    // After the escape sequences are built, the first token is dropped and the Data of each
    // remaining token is concatenated. Tokens with null Data add nothing.
    sendToken.TokenList.deQueue();
    do
    {
      Token token = (Token)sendToken.TokenList.deQueue();
      if(token.Data != null)
      {
        do
        {
          _byteArray.write(token.Data[Cnt]);
          Cnt++;
        } while(Cnt < token.DataLen);
      }
      Cnt = 0;
    } while(sendToken.TokenList.isEmpty() == false);

    // A location of 1 replaces the top logo and any other value replaces the bottom logo. The
    // bytes are logged unless the logger's level is OFF, and a logger with no level set is logged
    // to.
    if(location == 1)
    {
      _tokenCvr.setTopLogo(_byteArray.toByteArray());
      if(_logger.getLevel() != Level.OFF)
      {
        _logger.log(Level.INFO, Converter.convertBinaryToString(_byteArray.toByteArray()));
      }
    }
    else
    {
      _tokenCvr.setBottomLogo(_byteArray.toByteArray());
      if(_logger.getLevel() != Level.OFF)
      {
        _logger.log(Level.INFO, Converter.convertBinaryToString(_byteArray.toByteArray()));
      }
    }
    _tokenCvr.setLogoSetFlag(0);
  }

  public void setRec180TurnPrint(boolean value)
  {
    // Delegates to the converter; rotatePrint uses this to set or clear 180-degree printing when a
    // rotation starts.
    _tokenCvr.setRec180TurnPrint(value);
  }

  public void setBitmap180TurnPrint(boolean value)
  {
    _tokenCvr.setBitmap180TurnPrint(value);
  }

  public boolean getBitmap180TurnPrint()
  {
    return _tokenCvr.getBitmap180TurnPrint();
  }

  public void setBitmapTurnPrint(boolean value)
  {
    _tokenCvr.setBitmapTurnPrint(value);
  }

  public void setBitmapTurnLeft(boolean value)
  {
    _tokenCvr.setBitmapTurnLeft(value);
  }

  public void queryStatusUpdateEvent()
        throws JposException
  {
    // Passed straight to the data thread, so the threads must be running.
    _pd.queryStatusUpdateEvent();
  }

  /**
   * エラー回復コマンドをプリンタへ直接送信する
   *
   * @exception JposException 送信に失敗した場合発生
   */
  public void sendInitData()
        throws JposException
  {
    _logger.log(Level.INFO, "Enter");
    // A fixed error-recovery sequence that is written straight to the device, bypassing the data
    // thread's queue.
    byte[] bufErrorRecoveryCommand = {0x00, 0x00, 0x00, 0x1B, 0x3D, 0x02, 0x46, 0x50, 0x34, 0x31,
                                      0x30, 0x52, 0x45, 0x53, 0x45, 0x54, 0x1B, 0x3D, 0x03};
    try
    {
      _logger.log(Level.INFO, "Data sent.");
      _logger.log(Level.INFO, Converter.convertBinaryToString(bufErrorRecoveryCommand));
      // The command is not sent while power is off; JPOS_E_NOHARDWARE is raised instead, and other
      // write errors become JPOS_E_FAILURE.
      if(!_commdevice.getPower_ON())
      {
        throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                               "FP510POSPrinter:Initial Data couldn't send(DSR OFF)."
                              );
      }
      _commdevice.writeData(bufErrorRecoveryCommand, bufErrorRecoveryCommand.length);
    }
    catch(JposException ex)
    {
      throw ex;
    }
    catch(Exception e)
    {
      _logger.log(Level.WARNING, "Exception:JPOS_E_FAILURE");
      throw new JposException(JposConst.JPOS_E_FAILURE,
                             "FP510POSPrinter:Initial Data couldn't send."
                            );
    }
    _logger.log(Level.INFO, "Exit");
  }

  public void clearTransactionRotate()
        throws JposException
  {
    _tokenCvr.endTransaction();
    _tokenCvr.endTurnPrint(false);
  }

  /**
   * ステータス自動送信設定を送信する
   *
   * @exception JposException 送信に失敗した場合発生
   */
  public void sendInitData2()
        throws JposException
  {
    _logger.log(Level.INFO, "Enter");
    // A fixed three-byte setting command, converted with map mode 1 and sent through the data
    // thread queue. The state is not set to BUSY beforehand but is set to idle after the wait.
    byte[] bufData = {0x1D, 0x61, (byte)0xFF};
    _escAttr = makeEscapeAttribute(PTR_S_RECEIPT, 1);
    SendToken sendToken = _tokenCvr.convertByteArrayToToken(
                                          PTR_S_RECEIPT,
                                          bufData,
                                          _escAttr
                                         );
    SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                    sendToken.Station,
                                                    false);
    _pd.enqueueSendQueue(sendQueueData);
    while(true)
    {
      try
      {
        Thread.sleep(1);
      }
      catch(Exception e) {}
      if(sendQueueData.getDataSendComplete() == true) {
        break;
      }
    }
    setState(JPOS_S_IDLE);
    if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
    {
      throw new JposException(sendQueueData.ErrorStatus,
                              sendQueueData.ErrorExtendStatus,
                              "sendInitData:Error Happen."
                             );
    }
    _logger.log(Level.INFO, "Exit");
  }

  /**
   * プリンタ初期化コマンドを送信する(文字セットに応じて漢字モード設定を付加)
   *
   * @exception JposException 送信に失敗した場合発生
   */
  public void sendInitData_FP510()
        throws JposException
  {
    _logger.log(Level.INFO, "Enter");
    byte[] bufData = {0x1B, 0x40};
    byte[] bufDataFKL = {0x1B, 0x40, 0x1C, 0x43, 0x02, 0x1C, 0x2E};
    byte[] bufDataFCH = {0x1B, 0x40, 0x1C, 0x43, 0x02, 0x1C, 0x26};
    SendToken sendToken;
    _escAttr = makeEscapeAttribute(PTR_S_RECEIPT, 1);
    // Character set 949 uses one extended start sequence, 936 and 950 share another, and every
    // other set sends only the two-byte base sequence.
    if(characterSet == 949)
    {
      sendToken = _tokenCvr.convertByteArrayToToken(PTR_S_RECEIPT, bufDataFKL, _escAttr);
    }
    else if(characterSet == 936)
    {
      sendToken = _tokenCvr.convertByteArrayToToken(PTR_S_RECEIPT, bufDataFCH, _escAttr);
    }
    else if(characterSet == 950)
    {
      sendToken = _tokenCvr.convertByteArrayToToken(PTR_S_RECEIPT, bufDataFCH, _escAttr);
    }
    else
    {
      sendToken = _tokenCvr.convertByteArrayToToken(PTR_S_RECEIPT, bufData, _escAttr);
    }
    SendQueueData sendQueueData = makeSendQueueData(sendToken,
                                                    sendToken.Station,
                                                    false);
    _pd.enqueueSendQueue(sendQueueData);
    while(true)
    {
      try
      {
        Thread.sleep(1);
      }
      catch(Exception e) {}
      if(sendQueueData.getDataSendComplete() == true) {
        break;
      }
    }
    setState(JPOS_S_IDLE);
    if (sendQueueData.ErrorStatus != JPOS_SUCCESS)
    {
      // JPOS_E_NOHARDWARE is passed on as it is; every other failure is reported as
      // JPOS_E_TIMEOUT.
      if(sendQueueData.ErrorStatus == JposConst.JPOS_E_NOHARDWARE)
      {
        throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                                0,
                                "sendInitData_FP510:Error Happen."
                               );
      }
      throw new JposException(JposConst.JPOS_E_TIMEOUT,
                              0,
                              "sendInitData_FP510:Error Happen."
                             );
    }
    _logger.log(Level.INFO, "Exit");
  }

  /**
   * 接続されているUSBデバイスのシリアル番号一覧を取得する
   *
   * @param vendorID ベンダーID
   * @param productID プロダクトID
   * @return シリアル番号一覧(カンマ区切り)
   */
  public String getUsbSerialNoList(String vendorID, String productID)
  {
    // Returns "" unless the connection is USB. Each found device adds a six-digit zero-padded
    // number and a second value, or "0" when that value is 0. For example, {123, 45} with {0, 7}
    // gives "000123,0,000045,000007".
    int[] devList = new int[127];
    int[] hideList = new int[127];
    String sList = "";
    DecimalFormat fmt = new DecimalFormat("000000");
    int n = 0;

    if(kindOfDevice == G_DEVICE_USB)
    {
      CommDevice cod = null;
      try
      {
        cod = CommDevice.getInstance(iD, kindOfDevice);
        cod.setLogger(_logger);
        n = cod.listUSBDev(devList, hideList, vendorID, productID);
        for(int idx = 0; idx < n; idx++)
        {
          if(idx != 0)
          {
            sList = sList + ",";
          }
          sList = sList + fmt.format(devList[idx]) + ",";
          if(hideList[idx] == 0)
          {
            sList = sList + "0";
          }
          else
          {
            sList = sList + fmt.format(hideList[idx]);
          }
        }
        return sList;
      }
      catch(Exception e) {}
    }
    return sList;
  }

  public void setCommDevice(CommDevice commdevice)
  {
    // Replaces the device used by later direct writes and health checks. Threads already running
    // keep the device they were given.
    _commdevice = commdevice;
  }

  /**
   * Read by printBarCode and copied into every EscapeAttribute, so the change applies from the
   * next call.
   */
  public synchronized void setFunc2DBarcode(int value)
  {
    Func2DBarcode = value;
  }

  public synchronized void setFuncPrintSpeedMax(int value)
  {
    FuncPrintSpeedMax = value;
  }

  public synchronized void setFuncPNESense(int value)
  {
    FuncPNESense = value;
  }

  public synchronized void setFuncConvertKanji(int value)
  {
    FuncConvertKanji = value;
  }

  /**
   * Read by both column setters to choose between the two-entry and three-entry lists, and copied
   * into every EscapeAttribute.
   */
  public synchronized void setFuncFontC(int value)
  {
    FuncFontC = value;
  }

  public synchronized void setDefaultFont(String value)
  {
    DefaultFont = value;
  }

  /**
   * A non-zero value makes printBarCode reject QR and MicroQR; the value is also copied into every
   * EscapeAttribute.
   */
  public synchronized void setFuncDisableQR(int value)
  {
    FuncDisableQR = value;
  }
}
