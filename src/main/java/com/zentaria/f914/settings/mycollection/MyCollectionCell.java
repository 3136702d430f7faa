/*
 * Renders each favorite in a list through one FXML panel per cell, loaded on the first non-empty
 * update and reused after that. The panel's controller receives the favorite and the type
 * extracted from its content, and empty rows clear the graphic.
 */
package com.zentaria.f914.settings.mycollection;

import com.zentaria.f914.dao.FavoriteUtils;
import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;

import java.io.IOException;

import javafx.scene.control.ListCell;
import javafx.scene.layout.AnchorPane;

public class MyCollectionCell extends ListCell<Favorite> {
	private LocalizedFxmlLoader loader;
	private AnchorPane root;
	private FileMessageAvatarPanelUtilController controller;
	@Override
	protected void updateItem(Favorite colInfo, boolean empty) {
		super.updateItem(colInfo, empty);
		
		if(!empty && colInfo!=null) {
			try {
				// The panel is built once per cell and reused as the cell is recycled for other
				// favorites.
				if(loader==null) {
					loader = new LocalizedFxmlLoader(getClass().getResource("/fxml/FileMessageAvatarPanelUtil.fxml"));
					root = (AnchorPane)loader.load();
					controller = (FileMessageAvatarPanelUtilController) loader.getController();
				}
				controller.setDataAsync(colInfo, FavoriteUtils.extractType(colInfo.getMycontent()));
				setGraphic(root);
			} catch (IOException e) {
				LogSanitizer.logException(e);
			}
		}else {
			// Clearing the graphic on empty rows keeps a recycled cell from showing a previous
			// favorite.
			setText(null);
			setGraphic(null);
		}
	}
}
