/*
 * Static shortcuts that forward their arguments unchanged to WindowManager, LoadingManager and
 * DialogManager.
 */
package com.zentaria.f914.util;

import java.util.function.Consumer;

import javafx.scene.Node;

public class UIManager {

	public static <T> void openWindow(String fxml, Node source, Consumer<T> init){
		WindowManager.openWindow(fxml, source, init);
	}
	
    public static void loadingShow() {
        LoadingManager.show(); 
    }

    public static void loadingClose() {
        LoadingManager.close();
    }

    public static void toast(String msg)
    {
    	DialogManager.toast(msg);
    }
}
