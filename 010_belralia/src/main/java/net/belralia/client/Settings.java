/*
 * Keeps client tuning values as static mutable fields shared by the whole program; Animator, for
 * example, reads colorBlack. getSetting and setSetting expose 14 of these fields through integer
 * ids (0, 2, 3, 6, 7, 8, 9 and 11 to 18 except 12), and every other field is read or written
 * directly.
 */
package net.belralia.client;

public final class Settings
{

  /**
   * A private constructor, because the class only holds static fields.
   */
  private Settings() {}

  
  public static int sendBufferSize = 5120;

  
  public static int maxBufferBytes = 1048576;

  
  public static int maxChannelValue = 255;

  
  public static int receiveBufferBytes = 1048576;

  
  public static int retryCount = 5;

  
  public static int sendQueueBytes = 12288;

  
  public static int cacheBytes = 1048576;

  
  public static int connectRetries = 5;

  
  public static int readBufferBytes = 12288;

  
  public static int diskCacheBytes = 1048576;

  
  public static int timeoutSeconds = 10;

  
  public static int priorityLow = 2;

  
  public static int spriteScaleA = 2;
  public static int spriteScaleB = 2;
  public static int spriteScaleC = 2;

  
  public static int pageLoadMode = 1;
  public static int pageSaveMode = 1;

  
  public static int colorBlack = 0;
  /**
   * colorWhite equals the literal that Animator gives fromFrame on an initial transition and on
   * reset.
   */
  public static int colorWhite = 16777215;

  
  public static int menuDelayMs = 100;
  public static int menuPaddingTop = 10;
  public static int menuPaddingLeft = 5;
  public static int menuPaddingRight = 5;
  public static int menuPaddingBottom = 10;
  public static int menuColumns = 4;

  
  public static int dialogWidth = 10;
  public static int dialogHeight = 10;
  public static int tooltipDelaySeconds = 60;

  
  public static int scrollStep = 10;
  public static int listRowHeight = 20;
  public static int listPageSize = 50;
  public static int listMargin = 10;

  
  public static int defaultSpeed = 75;

  
  // returns -1 for an unknown setting id
  public static int getSetting( int which )
  {
    int result = -1;

    // Ids 1, 4, 5, 10 and 12, and any id below 0 or above 18, match no case and leave -1.
    switch ( which )
    {
      case 0:
        result = defaultSpeed;
        break;

      case 2:
        result = menuDelayMs;
        break;

      case 3:
        result = menuPaddingTop;
        break;

      case 6:
        result = menuPaddingLeft;
        break;

      case 7:
        result = menuPaddingRight;
        break;

      case 8:
        result = menuPaddingBottom;
        break;

      case 9:
        result = menuColumns;
        break;

      case 11:
        result = dialogWidth;
        break;

      case 13:
        result = dialogHeight;
        break;

      case 14:
        result = tooltipDelaySeconds;
        break;

      case 15:
        result = scrollStep;
        break;

      case 16:
        result = listRowHeight;
        break;

      case 17:
        result = listPageSize;
        break;

      case 18:
        result = listMargin;
        break;
    }//end switch

    return result;

  }//end method getSetting


  public static boolean setSetting( int which , int value )
  {
    // Any int value is stored as given with no range check; only the id decides the result.
    boolean valid = true;

    // The ids match getSetting's cases one for one, so a value written under an id reads back
    // under the same id.
    switch ( which )
    {
      case 0:
        defaultSpeed = value;
        break;

      case 2:
        menuDelayMs = value;
        break;

      case 3:
        menuPaddingTop = value;
        break;

      case 6:
        menuPaddingLeft = value;
        break;

      case 7:
        menuPaddingRight = value;
        break;

      case 8:
        menuPaddingBottom = value;
        break;

      case 9:
        menuColumns = value;
        break;

      case 11:
        dialogWidth = value;
        break;

      case 13:
        dialogHeight = value;
        break;

      case 14:
        tooltipDelaySeconds = value;
        break;

      case 15:
        scrollStep = value;
        break;

      case 16:
        listRowHeight = value;
        break;

      case 17:
        listPageSize = value;
        break;

      case 18:
        listMargin = value;
        break;

      default:
        // An unknown id changes nothing and returns false.
        valid = false;
        break;
    }//end switch

    return valid;

  }//end method setSetting


}//end class Settings
