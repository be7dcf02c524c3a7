/*
 * Extends a Jide QuickFilterField with a context menu for saved searches, contains or exact
 * matching, case sensitivity, any or all terms, a field chooser and help, plus a label that shows
 * the result count. Menu listeners change the shared settings (searchMode, orQuery,
 * defaultFilterColumnName and the case flag) and then call applyFilter so the filter reruns with
 * them. Saved searches are Preferences child nodes under this class's package node, then
 * "saved.search", then getSavedSearchKey(). saveSearch writes them, and loadSearch reads the same
 * keys back. Pasted text has its square brackets escaped before it reaches the field.
 */
package org.tornenex.genee.heatmap;

import com.ibm.icu.text.NumberFormat;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.grid.GridResource;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.swing.JidePopupMenu;

import java.awt.BorderLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.im.InputContext;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.TransferHandler;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.gui.UIUtil;

/** A QuickFilterField with saved searches, search options in its context menu
 *  and a label for the search results.
 */
public abstract class AbstractQuickFilterPanel extends QuickFilterField {
	
	/**
	 * Static, so every panel shares one help dialog, which createHelpWindow builds on first use.
	 */
	static private GENEEWindow helpWindow = null;
	protected boolean caseSensitiveMenuItemsVisible;
	/**
	 * The value "All" means every field is searched, as isSearchAllFields checks; any other value
	 * names one field.
	 */
	protected String defaultFilterColumnName;
	protected boolean enableAndOrMenuItems;
	protected NumberFormat numberFormat;
	protected boolean orQuery;
	protected JMenuItem queryHelpMenuItem;
	/**
	 * Holds 0 for contains or LuceneSearchParser.EXACT_MATCH for exact matching; it is written by
	 * the menu and by loadSearch, and it is saved with each search.
	 */
	protected int searchMode;
	private JLabel searchResultsLabel;
	private boolean searchResultsRightOfTextField;

	public AbstractQuickFilterPanel() {
		this(true);
	}
	
	/**
	 * Sets the defaults: contains mode, any-term matching, all fields and case-insensitive search.
	 */
	public  AbstractQuickFilterPanel(final boolean searchResultsRightOfTextField) {
		caseSensitiveMenuItemsVisible = true;
		defaultFilterColumnName = "All";
		enableAndOrMenuItems = true;
		numberFormat = NumberFormat.getIntegerInstance();
		orQuery = true;
		searchMode = 0;
		setHintText("Search");
		setFocusable(true);

		this.searchResultsRightOfTextField = searchResultsRightOfTextField;

		searchResultsLabel = new JLabel(" ");
		searchResultsLabel.setOpaque(false);
		// The label uses a font one point smaller than its default.
		searchResultsLabel.setFont(searchResultsLabel.getFont().deriveFont(searchResultsLabel.getFont().getSize2D() - 1));

		setColumns(20);
		setCaseSensitive(false);
		setSearchingDelay(400);

		// Replace the text field's transfer handler with one that escapes square brackets in pasted strings.
		getTextField().setTransferHandler(new DefaultTransferHandler(getTextField().getTransferHandler()));

		// Created once per panel and appended at the end of every context menu that
		// customizeContextMenu builds.
		queryHelpMenuItem = new JMenuItem("Search Help");

		queryHelpMenuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				createHelpWindow();
				helpWindow.setVisible(true);
			}

		});
	}

	/**
	 * Each call builds a new panel; Swing allows a component only one parent, so this field and
	 * the label move to the newest panel.
	 */
	public JComponent getComponent() {
		CellConstraints cc = new CellConstraints();
		JPanel panel;

		// Places the label in a second column on the same row, or otherwise in a growing row below
		// the field.
		if (searchResultsRightOfTextField) {
			panel = new JPanel(new FormLayout("p, 1px, p, 1px", "p"));
			panel.add(this, cc.xy(1, 1));
			panel.add(searchResultsLabel, cc.xy(3, 1));
		}
		else {
			panel = new JPanel(new FormLayout("p:grow:fill", "p, 2px, top:p:grow:fill, 2px"));
			panel.add(this, cc.xy(1, 1));
			panel.add(searchResultsLabel, cc.xy(1, 3));
		}

		return panel;
	}

	public String getDefaultFilterColumnName() {
		return this.defaultFilterColumnName;
	}

	public final String getResourceString(String key) {
		return GridResource.getResourceBundle(getLocale()).getString(key);
	}
	

	/** Get the sorted names of the searches saved under this panel's saved search key.
	 */
	public String[] getSavedSearchNames() {
		Preferences p = Preferences.userNodeForPackage(getClass());

		p = p.node("saved.search");
		p = p.node(getSavedSearchKey());
		String[] names;

		try {
			// Each child node of this key is one saved search; on a storage error an empty array
			// is used, so the context menu then shows no saved searches.
			names = p.childrenNames();
		}
		catch (BackingStoreException e) {
			e.printStackTrace();
			names = new String[0];
		}

		Arrays.sort(names);
		return names;
	}
	

	/** Return the current quick filter text.
	 */
	public String getSearchingText() {
		// Trims the text so that leading and trailing spaces do not change the query.
		if (getTextField() != null) {
			String str = getTextField().getText().trim();
			return str;
		}
		return "";
	}

	public int getSearchMode() {
		return searchMode;
	}

	public JLabel getSearchResultsLabel() {
		return searchResultsLabel;
	}

	public String getText() {
		String text = super.getText();
		// A null text is returned as the empty string, so callers never get null.
		if (text == null) {
			text = "";
		}
		return text.trim();
	}

	public boolean isOrQuery() {
		return orQuery;
	}

	public boolean isSearchAllFields() {
		return "All".equals(defaultFilterColumnName);
	}

	public final boolean requestFocusInWindow() {
		// Delegate any requests to the root filter object to the underlying filtering field
		return getTextField().requestFocusInWindow();
	}

	public void saveSearch() {
		String name = UIUtil.showInputDialog(this, "Please enter a name for this search", null);

		// The Preferences API uses '/' as a path separator and limits node names to
		// MAX_NAME_LENGTH; node(name) would throw IllegalArgumentException on either.
		if (name != null && (name.indexOf('/') >= 0 || name.length() > Preferences.MAX_NAME_LENGTH)) {
			UIUtil.showErrorDialog(this, "A search name may not contain '/' or be longer than " + Preferences.MAX_NAME_LENGTH + " characters.");
			return;
		}

		// A null or empty name saves nothing.
		if (name != null && !name.equals("")) {
			Preferences p = Preferences.userNodeForPackage(getClass());

			p = p.node("saved.search");
			p = p.node(getSavedSearchKey());
			// Reusing an existing name overwrites that search's keys in place.
			p = p.node(name);

			// These key names must match those read in loadSearch.
			p.put("text", getTextField().getText().trim());
			p.put("search.field", defaultFilterColumnName);
			p.putInt("searchMode", searchMode);
			p.putBoolean("case.sensitive", isCaseSensitive());
			p.putBoolean("or", orQuery);
		}
	}
	
	public void setLabelText(String str) {
		searchResultsLabel.setText(str);
	}

	/** Set the search text and apply the filter.
	 * This is used when loading a saved search.  */
	public void setSearchText(final String text) {
		getTextField().setText(text);
		// Applies the given text directly, so the filter runs at once with the current settings.
		applyFilter(text);
	}

	protected void clearLabelText() {
		searchResultsLabel.setText(" ");
	}

	/**
	 * Builds a new menu on each call, so saved-search names and radio states reflect the current
	 * settings.
	 */
	protected final JidePopupMenu createContextMenu() {
		JidePopupMenu popupmenu = new JidePopupMenu();

		customizeContextMenu(popupmenu);

		return popupmenu;
	}

	protected void createHelpWindow() {
		// Built once; later calls reuse the shared dialog.
		if (helpWindow == null) {
			helpWindow = Application.createDialog("Search Help");

			JEditorPane pane = new JEditorPane();

			pane.setEditable(false);
			pane.setContentType("text/html");

			try {
				// The page loads from the classpath; on an IOException the pane stays empty but
				// the dialog is still built.
				pane.setPage(getClass().getResource("/org/tornenex/genee/resources/query-help.html"));
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}

			helpWindow.getContentPane().add(UIUtil.createNoBorderScrollPane(pane));
			helpWindow.setSize(400, 500);
		}
	}

	protected final void customizeContextMenu(JidePopupMenu popupmenu) {
		String searchKey = getSavedSearchKey();

		// A null key leaves out the whole saved-searches section.
		if (searchKey != null) {
			JMenu savedSearchesMenu = new JMenu("Saved Searches");
			String[] names = getSavedSearchNames();

			for (String savedSearchNames : names) {
				JMenuItem menuItem = new JMenuItem(savedSearchNames);

				savedSearchesMenu.add(menuItem);

				// Need a final variable for inner class
				final String name = savedSearchNames;
				
				menuItem.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						loadSearch(name);
					}

				});
			}

			// The submenu, its Manage item and the trailing separator are added only when at least
			// one search is saved.
			if (savedSearchesMenu.getItemCount() > 0) {
				JMenuItem manageMenuItem = new JMenuItem("Manage\u2026");

				savedSearchesMenu.addSeparator();
				savedSearchesMenu.add(manageMenuItem);

				manageMenuItem.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						// The list is filled from the names read when the menu was built.
						final DefaultListModel<String> listModel = new DefaultListModel<String>();

						for (String name : names) {
							listModel.addElement(name);
						}

						final JList<String> list = new JList<String>(listModel);
						JPanel panel = new JPanel(new BorderLayout());

						panel.add(UIUtil.createNoBorderScrollPane(list));

						final JButton deleteButton = new JButton("Delete");

						deleteButton.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent e) {
								// Each selected name is removed from both the visible list and the
								// Preferences store.
								Object[] selection = list.getSelectedValues();

								if (selection != null) {
									for (Object sel : selection) {
										listModel.removeElement(sel);
										removeSearch((String) sel);
									}
								}
							}

						});

						panel.add(UIUtil.buildOKBar(deleteButton), BorderLayout.SOUTH);

						GENEEWindow dialog = Application.createDialog("Manage Saved Searches");

						dialog.getContentPane().add(panel);
						dialog.pack();
						dialog.setVisible(true);
					}

				});

				popupmenu.add(savedSearchesMenu);
				popupmenu.addSeparator();
			}
		}

		JMenuItem caseSensitiveMenuItem = new JRadioButtonMenuItem(getResourceString("Filter.caseSensitive.text"), isCaseSensitive());
		final JMenuItem ignoreCaseMenuItem = new JRadioButtonMenuItem(getResourceString("Filter.caseInsensitive.text"), !isCaseSensitive());
		
		ActionListener l = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JRadioButtonMenuItem source = (JRadioButtonMenuItem) e.getSource();

				// Whichever radio item fired sets the case flag; both items are then re-synced
				// from it, and the filter reruns.
				setCaseSensitive(source == caseSensitiveMenuItem);
				caseSensitiveMenuItem.setSelected(isCaseSensitive());
				ignoreCaseMenuItem.setSelected(!isCaseSensitive());
				applyFilter();
			}

		};

		// Search match mode: 0 is contains, 3 is exact match
		final ButtonGroup searchModeButtonGroup = new javax.swing.ButtonGroup();
		final JMenuItem searchModeContains = new JRadioButtonMenuItem("Contains", (this.searchMode == 0));
		final JMenuItem searchModeExactMatch = new JRadioButtonMenuItem("Exact Match", (this.searchMode == LuceneSearchParser.EXACT_MATCH));

		ActionListener searchModeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any other source leaves searchMode unchanged, but the filter still reruns.
                if (e.getSource() == searchModeContains){
                    searchMode = 0;
                }else if(e.getSource() == searchModeExactMatch){
                    searchMode = LuceneSearchParser.EXACT_MATCH;
                }
                applyFilter();
            }
        };

        searchModeContains.addActionListener(searchModeListener);
        searchModeExactMatch.addActionListener(searchModeListener);
        searchModeButtonGroup.add(searchModeContains);
        searchModeButtonGroup.add(searchModeExactMatch);

        popupmenu.add(searchModeContains);
        popupmenu.add(searchModeExactMatch);
        
		ButtonGroup bg = new ButtonGroup();
		
		bg.add(caseSensitiveMenuItem);
		bg.add(ignoreCaseMenuItem);
		
		// The case items and their listeners are always created, but they are added to the menu
		// only when visible.
		if (caseSensitiveMenuItemsVisible) {
			popupmenu.addSeparator();
			popupmenu.add(caseSensitiveMenuItem);
			popupmenu.add(ignoreCaseMenuItem);
		}
		
		caseSensitiveMenuItem.addActionListener(l);
		ignoreCaseMenuItem.addActionListener(l);

		final JMenuItem orMenuItem = new JRadioButtonMenuItem("Match any search terms", isOrQuery());

		// When disabled, the any and all items are still shown and still reflect orQuery, but the
		// user cannot change them.
		orMenuItem.setEnabled(enableAndOrMenuItems);

		final JMenuItem andMenuItem = new JRadioButtonMenuItem("Match all search terms", !isOrQuery());

		andMenuItem.setEnabled(enableAndOrMenuItems);

		l = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JRadioButtonMenuItem source = (JRadioButtonMenuItem) e.getSource();

				setOrQuery(source == orMenuItem);
				orMenuItem.setSelected(isOrQuery());
				andMenuItem.setSelected(!isOrQuery());
				applyFilter();
			}

		};

		bg = new ButtonGroup();
		bg.add(orMenuItem);
		bg.add(andMenuItem);
		popupmenu.addSeparator();
		popupmenu.add(orMenuItem);
		popupmenu.add(andMenuItem);
		orMenuItem.addActionListener(l);
		andMenuItem.addActionListener(l);
		popupmenu.addSeparator();

		ActionListener searchFieldActionListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// By default the menu item's text becomes the search field; subclasses can map the
				// item differently by overriding getFilterColumnName.
				defaultFilterColumnName = getFilterColumnName((JRadioButtonMenuItem) e.getSource());
				((JRadioButtonMenuItem) e.getSource()).setSelected(true);
				applyFilter();
			}

		};

		Collection<String> names = getAvailableFieldNames();

		// When the subclass returns null, the field chooser is left out of the menu.
		if (names != null) {
			new SearchFieldSelectorPopupMenuCustomizer(popupmenu, names, searchFieldActionListener, defaultFilterColumnName);
		}

		popupmenu.add(this.queryHelpMenuItem);
	}

	/** 
	 *  Get the fields available for searching.
	 *  This is defined by the implementor.
	 */ 
	protected abstract Collection<String> getAvailableFieldNames();

	/** 
	 * Get the field for the filter to search from the selected menu item.
	 */
	protected String getFilterColumnName(JRadioButtonMenuItem btn) {
		return btn.getText();
	}

	/** Get the "key" in preferences for saving the search.
	 *  This is used to distinguish it from other places
	 *  where a similar quick filter panel is used. 
	 */
	protected abstract String getSavedSearchKey();

	/** Show or hide the case-sensitive search menu items in the context menu. */
	protected void setCaseSensitiveMenuItemsVisible(boolean b) {
		caseSensitiveMenuItemsVisible = b;
	}

	/** Enable or disable both of the And/Or menu items in the context menu. */
	protected void setEnableAndOrMenuItems(boolean enableAndOrMenuItems) {
		this.enableAndOrMenuItems = enableAndOrMenuItems;
	}
	
	/** Update the search results label.
	 *  
	 * @param matchingRows
	 * 		The number of results. 
	 * @param nonHiddenRows
	 * 		The number of available rows.
	 */
	protected void setLabelText(int matchingRows, int nonHiddenRows) {
		// For example, 12 and 1500 with the integer format in an English locale give "12 in
		// 1,500".
		setLabelText(numberFormat.format(matchingRows) + " in " + numberFormat.format(nonHiddenRows));
	}

	protected void setOrQuery(boolean orQuery) {
		this.orQuery = orQuery;
	}

	/**
	 * Keys missing from the stored node fall back to the current settings. setSearchText runs
	 * last, so the filter applies with the restored mode, field, case and any or all setting.
	 */
	private void loadSearch(String name) {
		Preferences p = Preferences.userNodeForPackage(getClass());

		p = p.node("saved.search");
		p = p.node(getSavedSearchKey());
		p = p.node(name);

		String text = p.get("text", "");
		this.defaultFilterColumnName = p.get("search.field", defaultFilterColumnName);
		this.searchMode = p.getInt("searchMode", searchMode);

		setCaseSensitive(p.getBoolean("case.sensitive", isCaseSensitive()));
		this.orQuery = p.getBoolean("or", orQuery);

		setSearchText(text);
	}

	private void removeSearch(String name) {
		Preferences p = Preferences.userNodeForPackage(getClass());

		p = p.node("saved.search");
		p = p.node(getSavedSearchKey());
		p = p.node(name);

		try {
			// Deletes the saved search's node and all of its keys; a storage error is only
			// printed.
			p.removeNode();
		}
		catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the text field's original handler, forwarding export and capability queries to it and
	 * replacing only import.
	 */
	private static class DefaultTransferHandler extends TransferHandler implements UIResource {

		private TransferHandler delegate;

        /** 
         * @param pDelegate The original transfer handler, used for everything except importing data.
         */
		public DefaultTransferHandler(TransferHandler pDelegate) {
			this.delegate = pDelegate;
		}

		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			return delegate.canImport(comp, transferFlavors);
		}

		public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
			delegate.exportToClipboard(comp, clip, action);
		}

		public int getSourceActions(JComponent c) {
			return delegate.getSourceActions(c);
		}

		public boolean importData(JComponent comp, Transferable t) {
			// Only string data pasted into a text component is handled here; anything else returns
			// false and is not imported.
			if (comp instanceof JTextComponent) {
				DataFlavor flavor = getFlavor(t.getTransferDataFlavors());

				if (flavor != null) {
					InputContext ic = comp.getInputContext();

					if (ic != null) {
						// Commits any in-progress input-method composition before the pasted text
						// is inserted.
						ic.endComposition();
					}

					try {
						String data = (String) t.getTransferData(flavor);
						// Brackets are escaped as literal characters, so "a[1]" is inserted as
						// "a\[1\]".
						data = data.replaceAll("\\[", "\\\\[");
						data = data.replaceAll("\\]", "\\\\]");
						((JTextComponent) comp).replaceSelection(data);
						return true;
					}
					catch (UnsupportedFlavorException ufe) {
					}
					catch (IOException ioe) {
					}
				}
			}

			return false;
		}

		/**
		 * Returns the plain string flavor if the transfer offers it, otherwise null, and null
		 * makes importData decline.
		 */
		private DataFlavor getFlavor(DataFlavor[] flavors) {
			if (flavors != null) {
				for (DataFlavor flavor : flavors) {
					if (flavor.equals(DataFlavor.stringFlavor)) {
						return flavor;
					}
				}
			}

			return null;
		}

	}

}
