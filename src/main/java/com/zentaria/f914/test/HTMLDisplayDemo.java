/*
 * Shows a percent-encoded HTML page in a JavaFX WebView window. start decodes the embedded string
 * as UTF-8 and passes the decoded markup, together with "zh_tw", to
 * WebViewUtils.ensureHtmlCharsetAndFont. Whatever that returns is loaded into the WebView's engine
 * as text/html. The WebView is the scene's only node, so its preferred size decides the window
 * size. Any exception thrown before stage.show is printed, and the window then stays hidden.
 */
package com.zentaria.f914.test;

import com.zentaria.f914.util.WebViewUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

// 示例 JavaFX 應用
public class HTMLDisplayDemo  extends Application {

	/**
	 * Runs on the JavaFX Application Thread once launch has built this Application. That is the
	 * thread WebView has to be created on.
	 */
	@Override
	public void start(Stage stage) {
		// The try covers two failures from URLDecoder.decode. One is the checked
		// UnsupportedEncodingException that the charset-name overload declares. The other is the
		// IllegalArgumentException thrown on a malformed escape. In either case control jumps to
		// the catch, and nothing after the failing call runs.
		try {

			// WebView must be constructed on the FX thread. Its WebEngine is created along with it
			// and is reached through getEngine.
			WebView webView = new WebView();

			// Editing this literal means keeping every reserved character percent-encoded. A raw
			// '+' turns into a space when decoded, and a '%' not followed by two hex digits makes
			// decode throw.
			String htmlContent = "%3C%21DOCTYPE%20html%3E%0A%3Chtml%20lang%3D%22zh-Hant-TW%22%3E%0A%0A%09%3Chead%3E%0A%09%09%3Cmeta%20charset%3D%22UTF-8%22%3E%0A%09%09%3Cmeta%20name%3D%22viewport%22%20content%3D%22width%3Ddevice-width%2C%20initial-scale%3D1%22%3E%0A%09%09%3Ctitle%3E%E7%9B%B8%E4%BF%A1%20iOS%207.6%20%E7%89%88%E6%9C%AC%E6%9B%B4%E6%96%B0%3C%2Ftitle%3E%0A%09%09%3Cstyle%20type%3D%22text%2Fcss%22%3E%0A%09%09%09body%20%7B%0A%09%09%09%09margin%3A%200%3B%0A%09%09%09%09background-color%3A%20%23ffffff%3B%0A%09%09%09%09font-family%3A%20PingFang%2C%20Noto%20Sans%20TC%2C%20Microsoft%20JhengHei%20%21important%3B%0A%09%09%09%7D%0A%0A%09%09%09%2F%2A%20Banner%20%2A%2F%0A%09%09%09.banner%20%7B%0A%09%09%09%09position%3A%20relative%3B%0A%09%09%09%09width%3A%20100%25%3B%0A%09%09%09%09padding-top%3A%2039.01%25%3B%0A%09%09%09%09overflow%3A%20hidden%3B%0A%09%09%09%7D%0A%0A%09%09%09%2F%2A%20Banner%20%E8%83%8C%E6%99%AF%E5%9C%96%E5%B1%A4%20%2A%2F%0A%09%09%09.background%20%7B%0A%09%09%09%09position%3A%20absolute%3B%0A%09%09%09%09top%3A%200%3B%0A%09%09%09%09left%3A%200%3B%0A%09%09%09%09width%3A%20100%25%3B%0A%09%09%09%09height%3A%20auto%3B%0A%09%09%09%09padding-top%3A%2039.01%25%3B%0A%09%09%09%09background%3A%20url%28%27https%3A%2F%2Fcdn.example%2Fgroup1%2FM00%2F2F%2F7D%2FCoaWDGhvKY2EGWAGAAAAAAWwONU965.png%27%29%20no-repeat%20center%20center%3B%0A%09%09%09%09background-size%3A%20cover%3B%0A%09%09%09%7D%0A%0A%09%09%09%2F%2A%20Banner%20%E5%9C%96%E6%96%87%E5%AE%B9%E5%99%A8%20%2A%2F%0A%09%09%09.content%20%7B%0A%09%09%09%09position%3A%20absolute%3B%0A%09%09%09%09top%3A%200%3B%0A%09%09%09%09left%3A%200%3B%0A%09%09%09%09width%3A%20100%25%3B%0A%09%09%09%09height%3A%20100%25%3B%0A%09%09%09%09display%3A%20flex%3B%0A%09%09%09%09justify-content%3A%20space-between%3B%0A%09%09%09%09align-items%3A%20center%3B%0A%09%09%09%09gap%3A%205%25%3B%0A%09%09%09%09padding%3A%200%205%25%3B%0A%09%09%09%09box-sizing%3A%20border-box%3B%0A%09%09%09%7D%0A%0A%09%09%09%2F%2A%20Banner%20%E6%96%87%E5%AD%97%E9%83%A8%E5%88%86%20%2A%2F%0A%09%09%09.text%20%7B%0A%09%09%09%09flex%3A%200%201%2065%25%3B%0A%09%09%09%09color%3A%20%23ffffff%3B%0A%09%09%09%09font-size%3A%204.2vw%3B%0A%09%09%09%09font-weight%3A%20bold%3B%0A%09%09%09%09line-height%3A%201.8%3B%0A%09%09%09%09white-space%3A%20normal%3B%0A%09%09%09%7D%0A%0A%09%09%09.version%20%7B%0A%09%09%09%09color%3A%20%23FFFFFF%3B%0A%09%09%09%09background%3A%20linear-gradient%28125deg%2C%20%23FFFFFF%2C%20%23FFFFFF%2C%20%238FFFFF%2C%20%236DDBE5%29%3B%0A%09%09%09%09-webkit-background-clip%3A%20text%3B%0A%09%09%09%09-webkit-text-fill-color%3A%20transparent%3B%0A%09%09%09%09font-weight%3A%20bold%3B%0A%09%09%09%7D%0A%0A%09%09%09.title%20%7B%0A%09%09%09%09font-size%3A%207.2vw%3B%0A%09%09%09%09font-weight%3A%20bold%3B%0A%09%09%09%09line-height%3A%201.2%3B%0A%09%09%09%7D%0A%0A%09%09%09%2F%2A%20Banner%20%E4%B8%BB%E9%A1%8C%E5%9C%96%EF%BC%8C%E9%A0%90%E8%A8%AD%E7%82%BA%E7%81%AB%E7%AE%AD%20%2A%2F%0A%09%09%09.graphics%20%7B%0A%09%09%09%09flex%3A%200%201%2030%25%3B%0A%09%09%09%7D%0A%0A%09%09%09.graphics%20img%20%7B%0A%09%09%09%09width%3A%20100%25%3B%0A%09%09%09%09height%3A%20auto%3B%0A%09%09%09%7D%0A%0A%09%09%09%2F%2A%20%E7%89%88%E6%9C%AC%E6%9B%B4%E6%96%B0%E5%85%A7%E5%AE%B9%20%2A%2F%0A%09%09%09.container%20%7B%0A%09%09%09%09padding%3A%205%25%3B%0A%09%09%09%7D%0A%0A%09%09%09.container%20.beta%20%7B%0A%09%09%09%09color%3A%20333333%3B%0A%09%09%09%09font-size%3A%2021px%3B%0A%09%09%09%7D%0A%0A%09%09%09.container%20h2%20%7B%0A%09%09%09%09color%3A%20%235561F2%3B%0A%09%09%09%09font-size%3A%2021px%3B%0A%09%09%09%09line-height%3A%201%3B%0A%09%09%09%09margin%3A%200%3B%0A%09%09%09%7D%0A%0A%09%09%09.container%20h3%20%7B%0A%09%09%09%09color%3A%20%23333333%3B%0A%09%09%09%09font-size%3A%2021px%3B%0A%09%09%09%09margin-bottom%3A%2015px%3B%0A%09%09%09%7D%0A%0A%09%09%09.container%20h4%20%7B%0A%09%09%09%09color%3A%20%23FA8D00%3B%0A%09%09%09%09font-weight%3A%20500%3B%0A%09%09%09%09font-size%3A%2016px%3B%0A%09%09%09%09line-height%3A%201.5%3B%0A%09%09%09%7D%0A%0A%09%09%09.optimization%20li%20%7B%0A%09%09%09%09color%3A%20%23333333%3B%0A%09%09%09%09font-size%3A%2016px%3B%0A%09%09%09%09margin-left%3A%20-18px%3B%0A%09%09%09%09margin-bottom%3A%209px%3B%0A%09%09%09%7D%0A%0A%09%09%09.container%20a%20%7B%0A%09%09%09%09color%3A%20%235561F2%3B%0A%09%09%09%09font-weight%3A%20bold%3B%0A%09%09%09%7D%0A%09%09%3C%2Fstyle%3E%0A%09%3C%2Fhead%3E%0A%0A%09%3Cbody%3E%0A%09%09%3Cdiv%20class%3D%22banner%22%3E%0A%09%09%09%3Cdiv%20class%3D%22background%22%3E%3C%2Fdiv%3E%0A%09%09%09%3Cdiv%20class%3D%22content%22%3E%0A%09%09%09%09%3Cdiv%20class%3D%22text%22%3E%0A%09%09%09%09%09%E7%9B%B8%E4%BF%A1%20%3Cspan%20class%3D%22version%22%3E7.6%3C%2Fspan%3E%0A%09%09%09%09%09%3Cdiv%20class%3D%22title%22%3E%E5%85%A8%E6%96%B0%E5%8A%9F%E8%83%BD%E5%8D%87%E7%BA%A7%E5%88%B0%E4%BD%8D%3Cbr%20%2F%3E%E6%93%8D%E4%BD%9C%E4%BD%93%E9%AA%8C%E5%85%A8%E9%9D%A2%E8%BF%9B%E5%8C%96%3C%2Fdiv%3E%0A%09%09%09%09%3C%2Fdiv%3E%0A%09%09%09%09%3Cdiv%20class%3D%22graphics%22%3E%0A%09%09%09%09%09%3Cimg%20src%3D%22https%3A%2F%2Fcdn.example%2Fgroup1%2FM00%2F09%2F16%2FCoaWx2dX7bKEIeKHAAAAAEJ9wFQ659.png%22%0A%09%09%09%09%09%09alt%3D%22%E7%81%AB%E7%AE%AD%22%20%2F%3E%0A%09%09%09%09%3C%2Fdiv%3E%0A%09%09%09%3C%2Fdiv%3E%0A%09%09%3C%2Fdiv%3E%0A%0A%09%09%3Cdiv%20class%3D%22container%22%3E%0A%09%09%09%3Ch2%3E%E7%9B%B8%E4%BF%A1%20iOS%207.6%20%E7%89%88%E6%9C%AC%E6%9B%B4%E6%96%B0%3A%3C%2Fh2%3E%0A%09%09%09%3Ch3%3E%E5%8A%9F%E8%83%BD%E4%BC%98%E5%8C%96%E4%B8%8EBug%E4%BF%AE%E5%A4%8D%3C%2Fh3%3E%0A%09%09%09%3Cul%20class%3D%22optimization%22%3E%0A%09%09%09%09%3Cli%3E%E6%96%B0%E5%A2%9E%20APP%20%E6%A1%8C%E9%9D%A2%E5%B0%8F%E5%B7%A5%E5%85%B7%EF%BC%88Widget%EF%BC%89%E6%94%AF%E6%8C%81%3C%2Fli%3E%0A%09%09%09%09%3Cli%3E%E5%90%AF%E7%94%A8%E6%99%BA%E8%83%BD%E4%BC%9A%E8%AE%AE%E8%AE%B0%E5%BD%95%EF%BC%88Beta%20%E6%B5%8B%E8%AF%95%E4%B8%AD%EF%BC%89%3C%2Fli%3E%0A%09%09%09%09%3Cli%3E%E4%BD%BF%E7%94%A8%E4%BD%93%E9%AA%8C%E5%90%8C%E6%AD%A5%E4%BC%98%E5%8C%96%3C%2Fli%3E%0A%09%09%09%09%3Cli%3E%E5%B7%B2%E5%90%8C%E6%AD%A5%E4%B8%8A%E6%9E%B6%20Google%20Play%20%E4%B8%8E%20iOS%20App%20Store%3C%2Fli%3E%0A%09%09%09%3C%2Ful%3E%0A%09%09%09%3Cp%3E%E5%A6%82%E9%81%87%E4%B8%8B%E8%BD%BD%E6%9B%B4%E6%96%B0%E5%BC%82%E5%B8%B8%EF%BC%8C%E8%AF%B7%E7%82%B9%E5%87%BB%E6%AD%A4%E5%A4%84%EF%BC%9A%3Ca%20href%3D%22https%3A%2F%2Fportal.example%2FHome%22%3E%E5%AE%98%E7%BD%91%E4%B8%8B%E8%BD%BD%3C%2Fa%3E%3C%2Fp%3E%0A%09%09%3C%2Fdiv%3E%0A%09%3C%2Fbody%3E%0A%0A%3C%2Fhtml%3E";

			//解码
			String decodedHtml = URLDecoder.decode(htmlContent, StandardCharsets.UTF_8.name());
			// Decoding has to happen first so that ensureHtmlCharsetAndFont receives plain markup
			// rather than escapes. loadContent loads the returned string asynchronously, so the
			// page renders after start has returned.
			webView.getEngine().loadContent(WebViewUtils.ensureHtmlCharsetAndFont(decodedHtml,"zh_tw"), "text/html");

			// 設定 WebView 大小
			webView.setPrefSize(300, 200);

			// No width or height is passed, so the scene sizes itself from its root's preferred
			// size. That is 300 by 200 from setPrefSize, so the window opens at that size.
			Scene scene = new Scene(webView);
			// Reaching here means decoding succeeded and loading began. Page load failures after
			// this point are reported through the engine's load worker, not as exceptions in this
			// try.
			stage.setScene(scene);
			stage.show();
		}catch (Exception e) {
			// Printing the stack trace is the only handling. start returns normally without
			// rethrowing and without showing the stage.
			e.printStackTrace();
		}
	}

	/**
	 * launch starts the JavaFX runtime, creates this Application and calls start on the FX thread.
	 * It blocks until the application exits.
	 */
	public static void main(String[] args) {
		launch(args);
	}	
}
