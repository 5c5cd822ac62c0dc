/*
 * Integer result codes, compared against the code parsed from manager reply strings. Zero means
 * success and negative values are errors, while cancel and the generic error use the positive
 * values 2 and 6.
 */
package dalvolor.printingframework;

/*******************************************************************
    エラーコード定義
        ・エラーコードをJavaﾌﾟﾚｰﾝ(static)で持つ(int)
 ******************************************************************/
public class ErrorCode {

    /*** 定数 ***/
    public static int KMPF_SUCCESS                  = 0;    //成功
    /**
     * Positive, so a test for success must compare with KMPF_SUCCESS rather than check for a
     * negative code.
     */
    public static int KMPF_CANCEL                   = 2;    //処理キャンセル
    public static int KMPF_PARAM_ERROR              = -1;   //エラー：パラメータ異常
    public static int KMPF_FILE_NOT_FOUND           = -2;   //エラー：ファイルが存在しない
    public static int KMPF_CONNECT_ERROR            = -3;   //エラー：接続・通信失敗
    public static int KMPF_SEND_ERROR               = -4;   //エラー：送り先へのアクセス失敗、要求拒否
    public static int KMPF_BUSY                     = -5;   //エラー：使用中のため処理中止
    public static int KMPF_TIMEOUT                  = -7;   //エラー：応答タイムアウト発生
    public static int KMPF_NOT_SUPPORTED            = -9;   //エラー：この機能は未対応
    public static int KMPF_REQ_NOT_INITIALIZED      = -10;  //エラー：DeviceManager未初期化でIFを呼び出し
    public static int KMPF_ERROR                    = 6;                        //エラー


}
