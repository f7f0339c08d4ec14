/*
 * Carries the text a scan produced from QrScanner.parseResult to the screen that handles the
 * result.
 */
package scanner;

/**
 * 掃描結果
 */
public class QrScanResult {

    private final String content;

    public QrScanResult(String content) {
        this.content = content;
    }

    // 掃到的內容, 取消時為 null
    public String getContent() {
        return content;
    }
}
