/*
 * Renders each node of a Swing JTree as one shared panel with a caption strip, a molecule drawing
 * and an optional status toolbar. The caption strip is a card layout that shows either a
 * pre-rendered label image or a loading progress bar. getTreeCellRendererComponent reads zoom,
 * visibility switches, border mode and metabolite limits from the tree's client properties into
 * instance fields, then sizes and shows the sub-panels and returns the panel. The anonymous
 * panels' paintComponent methods read those same fields later, so the renderer state always
 * describes the most recently configured cell. The static helpers let other code draw the same
 * label, toolbar and progress pieces directly onto a Graphics2D.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.AlchemistDashedBorder;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;
import beldetia.metabolizer.MetabolizerCalculator;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;

public class AlchemistMoleculeTreeCellRenderer implements TreeCellRenderer {

        /**
         * Card name under which the label panel is registered in the north panel's CardLayout;
         * setComponentVisible passes it to flip cards.
         */
        private static final String COMPONENT_LABEL = "Label";

        /**
         * Card name for the progress bar in the same CardLayout; shown instead of the label while
         * a node is loading.
         */
        private static final String COMPONENT_PROGRESSBAR = "ProgressBar";

        /**
         * Base cell width in pixels at zoom 1; multiplied by zoomFactor for the caption, the
         * molecule drawing and the minimum label image width.
         */
        private static final int DEFAULT_WIDTH = 100;

        /**
         * Height of the caption strip in pixels at zoom 1, scaled by zoomFactor.
         */
        private static final int LABEL_HEIGHT = 20;

        private static final int EMPTY_HEIGHT = 20;

        /**
         * Height of the molecule area in pixels at zoom 1, scaled by zoomFactor.
         */
        private static final int IMAGE_HEIGHT = 100;

        /**
         * Toolbar height in pixels at zoom 1; added to the panel's preferred height only when the
         * tree's "statusbarVisible" property is true.
         */
        private static final int TOOL_HEIGHT = 16;

        /**
         * Border width for unselected cells; the label image, the line border and the label panel
         * offset choose between this and SELECTED_BORDER_WIDTH according to selection.
         */
        private static final int DEFAULT_BORDER_WIDTH = 2;

        private static final int SELECTED_BORDER_WIDTH = 2;

        /**
         * Display options for the molecule painter; -2 is the sentinel meaning "not set", and the
         * options are passed on only when dispOptsExt is also away from its sentinel.
         */
        private int dispOpts = -2;

        /**
         * Extended display options; -1 is the "not set" sentinel, checked together with dispOpts
         * before drawing.
         */
        private int dispOptsExt = -1;

        /**
         * Five colours indexed by category minus one, running from red at index 0 to green at
         * index 4; used for calculated border categories and for the stability bars in the
         * toolbar.
         */
        static final Color[] CATEGORY_COLOR = {new Color(0xFF, 0x00, 0x00),
            new Color(0xFF, 0xC8, 0x00),
            new Color(0xFF, 0xFF, 0x00),
            new Color(0xC8, 0xFF, 0x00),
            new Color(0x00, 0xFF, 0x00)};

        /**
         * Border colouring mode copied from the tree's "AlchemistTreeView_BorderType" property on
         * every render; null means no mode.
         */
        private AlchemistTreeView.BorderType colorMode;

        private JProgressBar progressBar;

        private JPanel panel;

        private JPanel northPanel;

        private JPanel moleculePanel;

        private JPanel labelPanel;

        private JPanel toolPanel;

        /**
         * Molecule to draw; it is assigned only in the layouts that show the molecule, so
         * otherwise it keeps the previous cell's value.
         */
        private Molecule molecule;

        private float zoomFactor = 1;

        /**
         * Caption image built by getFullTextLabelImage during configuration and painted later by
         * the label panel.
         */
        private BufferedImage labelImage;

        private boolean showMolecule;

        private boolean showNodeCaption;

        private boolean selected;

        private boolean showBorder;

        /**
         * Updated only when the rendered value is an AlchemistTreeNode; for other values it keeps
         * the previous call's setting.
         */
        private boolean isExcluded = false;

        private boolean focused;

        /**
         * When true, the corner brackets follow keyboard focus; when false they follow selection.
         */
        private boolean bracketOnFocus = false;

        private AlchemistTreeNode node = null;

        /**
         * Lower limit passed to the category calculations; getTreeCellRendererComponent overwrites
         * it on every call and uses 0.1 when the tree property is absent.
         */
        private float minimumRange = 0f;

        /**
         * Upper limit for the category calculations; replaced on each render, with 10 as the
         * fallback when the tree property is absent.
         */
        private float maximumRange = 1f;

        /**
         * Static colour lookup for callers without a renderer instance. It reads the mode and both
         * limits from the tree's client properties and falls back to 0 and 1 when a limit is
         * missing or is not a Float. The instanceof checks make a wrongly typed property fall back
         * instead of throwing. The node is always treated as unselected.
         */
        public static Color getNodeColor(final JTree tree, final AlchemistTreeNode node) {
            AlchemistTreeView.BorderType colorMode = (AlchemistTreeView.BorderType)tree.getClientProperty("AlchemistTreeView_BorderType");
            float minimumRange = (tree.getClientProperty("AlchemistTreeView_MinorMetaboliteLimit") instanceof Float)
                                 ? (Float) tree.getClientProperty("AlchemistTreeView_MinorMetaboliteLimit") : 0f;
            float maximumRange = (tree.getClientProperty("AlchemistTreeView_MajorMetaboliteLimit") instanceof Float)
                                 ? (Float) tree.getClientProperty("AlchemistTreeView_MajorMetaboliteLimit") : 1f;
            return getNodeColor(node, colorMode, false, minimumRange, maximumRange);
        }

        /**
         * Uses the mode, limits and selection stored by the last getTreeCellRendererComponent
         * call, so it is meaningful only after that configuration step.
         */
        protected Color getNodeColor( final AlchemistTreeNode node) {
            return getNodeColor(node, colorMode, isSelected(), minimumRange, maximumRange);
        }

        /**
         * Like the single-argument form, but takes the selection flag from the caller;
         * getFullTextLabelImage uses it through the tree's cell renderer.
         */
        protected Color getNodeColor(final AlchemistTreeNode node, final boolean selected) {
            return getNodeColor(node, colorMode, selected, minimumRange, maximumRange);
        }

        /**
         * Transforms text into a <code>Color</code> object. Catches an exception, if the text cannot be parsed, returns black.
         */
        private static Color decodeCustomColor(final String encoded) {
            // Black is returned for a null string and for any string that Color.decode cannot
            // parse.
            Color color = Color.BLACK;
            if (encoded != null) {
                try {
                    // Color.decode parses the text as an integer RGB value, so "#FF0000" and
                    // "0xFF0000" both give red.
                    color = Color.decode(encoded);
                } catch (final NumberFormatException ex) {
                }
            }
            return color;
        }

        /**
         * Chooses the border colour. Molecule nodes with a mode get either a calculated category
         * colour, a custom colour or a selection colour. Any other node falls through a tag, then
         * selection, then custom-mode chain. Anything not matched stays black. node must not be
         * null, because the else-branches call methods on it.
         */
        private static Color getNodeColor(final AlchemistTreeNode node, final AlchemistTreeView.BorderType colorMode,
                                          final boolean selected, final float minimumRange,
                                          final float maximumRange) throws IllegalArgumentException {

            Color color = Color.BLACK;
            // Only molecule nodes take the mode-based path; other nodes, and every node when the
            // mode is null, go to the tag and selection checks below.
            if (colorMode != null && node instanceof AlchemistMoleculeTreeNode) {
                int value;
                switch (colorMode) {
                case ACCUMULATION:
                    // Category of the node's accumulation within the tree rooted at its root
                    // synthesis code, bounded by the two limits.
                    value = MetabolizerCalculator.getInstance().calculateAccumulationCategory(((AlchemistMoleculeTreeNode)node).getTreeRootSynthesisCode(), node.getUniqueID(), minimumRange, maximumRange);
                    // Only categories 1 through 5 are valid indexes; for example 3 selects
                    // CATEGORY_COLOR[2], while 0, negative values or 6 and above leave the colour
                    // black.
                    if (value > 0 && value < 6) {
                        color = CATEGORY_COLOR[value - 1];
                    }
                    break;

                case PRODUCTION:
                    // Category computed from the node's own production value rather than from its
                    // ID.
                    value = MetabolizerCalculator.getInstance().calculateProductionCategory(((AlchemistMoleculeTreeNode)node).getProduction(), ((AlchemistMoleculeTreeNode)node).getTreeRootSynthesisCode(), minimumRange, maximumRange);
                    if (value > 0 && value < 6) {
                        color = CATEGORY_COLOR[value - 1];
                    }
                    break;

                case HIGHEST_ACCUMULATION:
                    // Uses the path-based accumulation category, with the same 1 to 5 mapping as
                    // the other calculated modes.
                    value = MetabolizerCalculator.getInstance().calculateAccumulationByPathCategory(((AlchemistMoleculeTreeNode)node).getTreeRootSynthesisCode(), node.getUniqueID(), minimumRange, maximumRange);
                    if (value > 0 && value < 6) {
                        color = CATEGORY_COLOR[value - 1];
                    }
                    break;

                case CUSTOM:
                    // A missing or unparsable "CustomBorderColor" property gives black through
                    // decodeCustomColor.
                    color = decodeCustomColor(node.getProperty("CustomBorderColor"));
                    break;

                // Any mode not named above, such as NONE, colours molecule nodes only when they
                // are selected, using red unless "SelectedBorderColor" overrides it.
                default:
                    if (selected) {
                        final String selectColor = node.getProperty("SelectedBorderColor");
                        color = (selectColor == null) ? Color.RED : decodeCustomColor(selectColor);
                    }
                    break;
                }
            } else if (node.isTagged()) {
                final String tagColor = node.getProperty("TaggedBorderColor");
                color = (tagColor == null) ? Color.CYAN : decodeCustomColor(tagColor);
            } else if (selected) {
                final String selectColor = node.getProperty("SelectedBorderColor");
                color = (selectColor == null) ? Color.RED : decodeCustomColor(selectColor);
            } else if (AlchemistTreeView.BorderType.CUSTOM.equals(colorMode)) {
                color = decodeCustomColor(node.getProperty("CustomBorderColor"));
            }

            return color;
        }

        /**
         * Convenience overload for normal tree cells; the magnifier variant is off.
         */
        public static BufferedImage getFullTextLabelImage(final AlchemistTreeNode node,
                                                          final JTree tree,
                                                          final float zoomFactor,
                                                          final boolean selected,
                                                          final boolean limitLength) {
            return getFullTextLabelImage(node, tree, zoomFactor, selected, limitLength, false);
        }

        /**
         * Renders a node's caption into an opaque image with a coloured border. The caption source
         * is chosen from the tree's "AlchemistTreeView_NodeCaptionData" property. The image is at
         * least the zoomed default width. With limitLength set, long text is cut and given an
         * ellipsis. When borders are visible and the node is not excluded, the tree's cell
         * renderer must be an instance of this class, because the border colour is fetched through
         * it.
         */
        public static BufferedImage getFullTextLabelImage(final AlchemistTreeNode node,
                                                          final JTree tree,
                                                          final float zoomFactor,
                                                          final boolean selected,
                                                          final boolean limitLength,
                                                          final boolean magnifier) {

            String text = "";

            // Without a caption-type property, the node's "DefaultNodeCaption" property is used,
            // or its unique ID when that property is missing.
            if (tree.getClientProperty("AlchemistTreeView_NodeCaptionData") == null) {
                if (node.getProperty("DefaultNodeCaption") != null) {
                    text = String.valueOf(node.getProperty("DefaultNodeCaption"));
                } else {
                    text = node.getUniqueID();
                }
            } else {
                switch ((AlchemistTreeView.NodeCaptionDataType)tree.getClientProperty("AlchemistTreeView_NodeCaptionData")) {
                case EXACTMASS:
                    // May yield null when the node has no "EXACT_MASS" property; the null check
                    // below turns that into an empty caption.
                    text = node.getProperty("EXACT_MASS");
                    break;
                case MOLECULENAME:
                    // Non-molecule nodes get an empty caption in this mode.
                    if (node instanceof AlchemistMoleculeTreeNode) {
                        text = ((AlchemistMoleculeTreeNode)node).getMoleculeName();
                    }
                    break;
                case SYNTHESISCODE:
                    text = node.getUniqueID();
                    break;
                default:
                    if (node.getProperty("DefaultNodeCaption") != null) {
                        text = String.valueOf(node.getProperty("DefaultNodeCaption"));
                    } else {
                        text = node.getUniqueID();
                    }
                    break;
                }
            }

            // Normalises every null caption to "", so width measuring and drawing never see null.
            if (text == null) {
                text = "";
            }

            // The magnifier uses a thin 1-pixel border and a fixed scale of 1.6, ignoring both the
            // zoom argument and the selection width.
            final int borderWidth = magnifier ? 1 : (selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH);
            final float zFactor = magnifier ? 1.6f : zoomFactor;
            Font font = tree.getFont().deriveFont(tree.getFont().getSize2D() * zFactor);
            if (selected) {
                font = font.deriveFont(Font.BOLD);
            }

            // Measured with the final font, including bold for selected nodes, so the width
            // matches what drawString paints.
            final int countedWidth = SwingUtilities.computeStringWidth(tree.getFontMetrics(font), text);

            // Short text gets the zoomed default width plus two borders, and long text gets its
            // own width plus four borders. At zoom 1 with border 2, text 80 wide gives 84 < 100,
            // so the width is 104. Text 150 wide gives 154, which is not below 100, so the width
            // is 158.
            final int imgWidth = (countedWidth + 2 * borderWidth < DEFAULT_WIDTH * zFactor)
                           ? (int)(DEFAULT_WIDTH * zFactor + 2 * borderWidth)
                           : (countedWidth + 2 * 2 * borderWidth);

            // The magnifier image is at least 201 pixels wide. The height is the zoomed label
            // height plus two borders, for example 24 at zoom 1 with border 2. TYPE_3BYTE_BGR has
            // no alpha channel, so every pixel is painted explicitly below.
            final BufferedImage image = new BufferedImage(magnifier ? (imgWidth < 201 ? 201 : imgWidth) : imgWidth,
                                                          (int)(LABEL_HEIGHT * zFactor + 2 * borderWidth), BufferedImage.TYPE_3BYTE_BGR);
            final Graphics2D g2 = image.createGraphics();

            // Selects the frame colour: light grey for excluded nodes, the node colour otherwise,
            // or the tree background when borders are hidden so the frame disappears.
            if (getBooleanProperty(tree, "nodeBorderVisible")) {
                if (node.isExcluded()) {
                    g2.setColor(Color.LIGHT_GRAY);
                } else {
                    g2.setColor(((AlchemistMoleculeTreeCellRenderer)tree.getCellRenderer()).getNodeColor(node, selected));
                }
            } else {
                g2.setColor(tree.getBackground());
            }

            // Excluded nodes get a background fill and a dashed light-grey frame made of two
            // 1-pixel lines per side; the colour chosen above is overridden.
            if (node.isExcluded()) {
                g2.setColor(tree.getBackground());
                g2.fillRect(0, 0, image.getWidth(), image.getHeight());
                g2.setColor(Color.LIGHT_GRAY);
                g2.setStroke(AlchemistGraphicsUtilities.DASHED_STROKE);
                int x = 0;
                int y = 0;
                int width = image.getWidth();
                int height = image.getHeight();
                int thickness = 2;
                for (int i = 0; i < thickness; i++ ) {
                    g2.drawLine(x, y + i, x + width - 1, y + i);
                    g2.drawLine(x + i, y, x + i, y + height - 1);
                    g2.drawLine(x, y + height - i - 1, x + width, y + height - i - 1);
                    g2.drawLine(x + width - i - 1, y, x + width - i - 1, y + height - 1);
                }
                g2.setStroke(AlchemistGraphicsUtilities.NORMAL_STROKE);
            } else {
                // Fills the whole image with the frame colour, then paints the background inset by
                // borderWidth, leaving a ring borderWidth pixels wide.
                g2.fillRect(0, 0, image.getWidth(), image.getHeight());
                g2.setColor(tree.getBackground());
                g2.fillRect(borderWidth, borderWidth, image.getWidth() - 2 * borderWidth, image.getHeight() - 2 * borderWidth);
            }
            g2.setFont(font);
            g2.setColor(tree.getForeground());

            final int height = image.getHeight();
            // diff is the space left above the ascent. The baseline formula centres the text and
            // nudges it down by the rounded zoom. For height 24, ascent 13 and descent 3 at zoom
            // 1, the baseline is 24 - 5 - 3 + 1 = 17.
            final int diff = height - g2.getFontMetrics().getAscent();
            int stringWidth = countedWidth;
            // Truncation applies when the text plus four borders reaches the image width, which
            // always holds when the wide width branch was taken, and also for text just under the
            // default width.
            if (limitLength && stringWidth + 2 * 2 * borderWidth >= image.getWidth()) {
                int i = 1;
                // Grows the prefix one character at a time, starting from two characters, until
                // the prefix plus "... " is wider than the zoomed default width minus four borders
                // (92 pixels at zoom 1, border 2). The prefix that crossed the limit is the one
                // kept.
                while (i < text.length()) {
                    final FontMetrics fontMetrics = tree.getFontMetrics(font);
                    i++;
                    stringWidth = SwingUtilities.computeStringWidth(fontMetrics, text.substring(0, i) + "... ");
                    if (DEFAULT_WIDTH * zFactor - 2 * 2 * borderWidth < stringWidth) {
                        break;
                    }
                }
                text = text.substring(0, i) + "...";
            }

            // Text starts two border widths from the left edge so it clears the frame.
            g2.drawString(text, 2 * borderWidth, height - diff / 2 - g2.getFontMetrics().getDescent() + Math.round(zFactor));

            g2.dispose();

            return image;
        }

        /**
         * Paints a horizontal progress bar: background across the full width, foreground from 0 to
         * pos, then optional centred text. XOR mode against the background makes the text take the
         * foreground colour over the unfilled part and the background colour over the filled part.
         * The graphics is left in XOR mode, so callers should pass a copy they then dispose.
         */
        protected static void progressPainter(final Graphics2D g2, final int width, final int height,
                                              final int pos, final String text, final Color bgColor, final Color fgColor, final Font font,
                                              final float zoom) {
            g2.setColor(bgColor);
            g2.fillRect(0, 0, width, height);
            g2.setColor(fgColor);
            g2.fillRect(0, 0, pos, height);

            if (text != null) {
                g2.setFont(font.deriveFont(font.getSize2D() * zoom));
                final int diff = height - g2.getFontMetrics().getAscent();
                final int countedWidth = SwingUtilities.computeStringWidth(g2.getFontMetrics(g2.getFont()), text);
                // Centres the text horizontally; text wider than the bar gives a negative offset
                // and is clipped on both sides.
                final int offs = (width - countedWidth) / 2;
                g2.setXORMode(bgColor);
                g2.drawString(text, offs, height - diff / 2 - g2.getFontMetrics().getDescent() + Math.round(zoom));
            }
        }

        /**
         * Lazily builds a 0 to 100 progress bar whose painting is replaced by progressPainter. The
         * filled width is width * value / maximum, so a 100-pixel bar at value 40 of 100 fills 40
         * pixels. A zero value or zero maximum draws no fill.
         */
        protected JProgressBar getProgressBar() {
            if (progressBar == null) {
                progressBar = new JProgressBar(0, 100) {

                        private static final long serialVersionUID = 432677796629946831L;

                        @Override
                        protected void paintComponent(final Graphics g) {
                            final Graphics2D g2 = (Graphics2D)g.create();
                            progressPainter(g2, getWidth(), getHeight(),
                                    getValue() > 0 && getMaximum() > 0 ? (int)(getWidth() * ((float)getValue() / (float)getMaximum())) : 0,
                                    isStringPainted() ? getString() : null,
                                    getBackground(), getForeground(), getFont(), getZoomFactor());
                            g2.dispose();
                        }

                    };
                progressBar.setStringPainted(true);
                progressBar.setBorder(null);
            }
            return progressBar;
        }

        /**
         * Lazily builds the panel that shows labelImage. The image is shifted up and left by the
         * current border width, so its own top and left frame strip falls outside the panel's
         * clip. Nothing is drawn while labelImage is null.
         */
        private JPanel getLabelPanel() {
            if (labelPanel == null) {
                labelPanel = new JPanel() {

                        private static final long serialVersionUID = -2789715029598345097L;

                        @Override
                        protected void paintComponent(final Graphics g) {
                            final Graphics g2 = g.create();
                            final int offs = isSelected() ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH;
                            g2.translate(-offs, -offs);
                            if (getLabelImage() != null) {
                                g2.drawImage(getLabelImage(), 0, 0, Color.BLACK, null);
                            }
                            g2.dispose();
                        }
                    };
            }
            return labelPanel;
        }

        /**
         * Maps a fraction from 0 to 1 onto red, through yellow, to green at half opacity: 0.25
         * gives red 1 and green 0.5, and 0.75 gives red 0.5 and green 1. Values outside 0 to 1 put
         * a component out of range, which makes the Color constructor throw
         * IllegalArgumentException.
         */
        private static Color getAccumulationColor(final float value) {
            final float r = value > 0.5 ? 2 * (1 - value) : 1f;
            final float g = value < 0.5 ? 2 * value : 1f;
            final float b = 0f;

            return new Color(r, g, b, 0.50f);
        }

        /**
         * Draws the status toolbar from left to right, advancing a running x offset: a child-depth
         * glyph, then an accumulation bar when the production category is positive, then stability
         * bars for nodes whose parent ID is null. Null or excluded nodes draw nothing. Each piece
         * uses its own graphics copy, so colour and translation changes do not leak between
         * pieces.
         */
        public static void paintToolBar(final Graphics2D g, final float zoomFactor, final AlchemistTreeNode node) {
            final Font font = g.getFont().deriveFont(g.getFont().getSize2D() * zoomFactor);
            int left = 0;
            if (node != null && !node.isExcluded()) {
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setFont(font);
                g2.translate(left, 0);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Vertical stroke of an arrow glyph; the x coordinate never drops below 2 pixels,
                // so the stroke stays visible at small zoom.
                g2.drawLine((int)Math.max(2, 2 * zoomFactor),
                            (int)(7 * zoomFactor),
                            (int)Math.max(2, 2 * zoomFactor),
                            (int)(12 * zoomFactor));

                // Horizontal stroke of the arrow, ending where the filled triangular head below
                // starts.
                g2.drawLine((int)Math.max(2, 2 * zoomFactor),
                            (int)(12 * zoomFactor),
                            (int)(11 * zoomFactor),
                            (int)(12 * zoomFactor));
                g2.fillPolygon(new int[] {(int)(9 * zoomFactor), (int)(9 * zoomFactor), (int)(14 * zoomFactor)},
                               new int[] {(int)(9 * zoomFactor), (int)(15 * zoomFactor), (int)(12 * zoomFactor)}, 3);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                String text = "";
                // Depth -1 is shown as a red "x" and depth 0 as a blue "?"; any other depth is
                // printed as a number in the graphics' current colour.
                switch (node.getChildrenDepth()) {
                case -1:
                    text = "x";
                    g2.setColor(Color.RED);
                    break;
                case 0:
                    text = "?";
                    g2.setColor(Color.BLUE);
                    break;
                default:
                    text = String.valueOf(node.getChildrenDepth());
                    break;
                }
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // Drawn at (3 * zoom + 1, 9 * zoom), which puts the label above the arrow's
                // corner.
                g2.drawString(text, 3 * zoomFactor + 1, 9 * zoomFactor);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                g2.dispose();
                // Each indicator reserves 20 * zoom pixels plus any text width before the next one
                // starts.
                left += 20 * zoomFactor;

                if (node instanceof AlchemistMoleculeTreeNode) {
                    // paint accumulation indicator
                    if (MetabolizerCalculator.getInstance().
                            calculateProductionCategory(((AlchemistMoleculeTreeNode)node).getProduction(),
                                                        ((AlchemistMoleculeTreeNode)node).getTreeRootSynthesisCode()) > 0) {

                        g2 = (Graphics2D)g.create();
                        g2.setFont(font);
                        g2.translate(left, 0);
                        // The accumulation value is treated as a fraction, so 0.1234 is shown as
                        // "12.34%".
                        final String data = new DecimalFormat("0.00").format((((AlchemistMoleculeTreeNode)node).getAccumulation() * 100)) + "%";
                        final int width = SwingUtilities.computeStringWidth(g2.getFontMetrics(), data);
                        g2.setColor(getAccumulationColor(((AlchemistMoleculeTreeNode)node).getAccumulation()));
                        // The filled part covers the accumulation fraction of the text width plus
                        // 10. For a text 40 pixels wide and accumulation 0.5, it is ceil(25) + 1 =
                        // 26 pixels inside an outline 50 pixels wide at zoom 1.
                        g2.fillRect(0, (int)Math.max(1, zoomFactor), (int)(Math.ceil((width + 10) * ((AlchemistMoleculeTreeNode)node).getAccumulation())) + 1, (int)(13 * zoomFactor));
                        g2.setColor(Color.BLACK);
                        g2.drawString(data, 5 * zoomFactor, 12 * zoomFactor);
                        g2.setColor(Color.LIGHT_GRAY);
                        g2.drawRect(0, (int)Math.max(1, zoomFactor), width + (int)(10 * zoomFactor), (int)(13 * zoomFactor));
                        g2.dispose();
                        left += (20 * zoomFactor + width);
                    }

                    if (node.getParentID() == null) {
                        // paint stability level indicator
                        int lvl = ((AlchemistMoleculeTreeNode)node).getStabilityLevel();
                        // Level 0 is shown as level 1, and -1 hides the indicator. Any remaining
                        // level must lie between 1 and 5, because it indexes CATEGORY_COLOR at
                        // level minus one.
                        lvl = (lvl == 0) ? 1 : lvl;
                        if (lvl != -1) {
                            g2 = (Graphics2D)g.create();
                            g2.translate(left, 0);
                            // Five bottom-aligned bars of rising height, 2 * (i + 1) * zoom pixels
                            // tall; bars with index up to the level take the level colour and the
                            // rest are grey. For level 2, bars 0 to 2 use CATEGORY_COLOR[1] and
                            // bars 3 and 4 are grey.
                            for (int i = 0; i < 5; i++) {
                                if (lvl < i) {
                                    g2.setColor(Color.LIGHT_GRAY);
                                } else {
                                    g2.setColor(CATEGORY_COLOR[lvl - 1]);
                                }
                                g2.fillRect(i * (int)(Math.max(2, 3 * zoomFactor)),
                                            (int)(15 * zoomFactor) - (int)Math.max(1, 2 * (i + 1) * zoomFactor),
                                            (int)Math.max(1, 2 * zoomFactor),
                                            (int)Math.max(1, 2 * (i + 1) * zoomFactor));
                            }
                            g2.dispose();
                            left += 20 * zoomFactor;
                        }
                    }
                }
            }
        }

        /**
         * Lazily builds the white toolbar panel that delegates to paintToolBar with the current
         * zoom and node. Its preferred height is reset on every call so it follows the zoom. A
         * width of 0 is enough because BorderLayout stretches the south component across the
         * panel.
         */
        private JPanel getToolPanel() {
            if (toolPanel == null) {
                toolPanel = new JPanel() {

                        private static final long serialVersionUID = 3923336794931086306L;

                        @Override
                        protected void paintComponent(final Graphics g) {
                            super.paintComponent(g);
                            paintToolBar((Graphics2D)g, getZoomFactor(), getNode());
                        }

                    };
                toolPanel.setBackground(Color.WHITE);
            }
            toolPanel.setPreferredSize(new Dimension(0, (int)(TOOL_HEIGHT * getZoomFactor())));
            return toolPanel;
        }

        /**
         * Lazily builds the caption area as a transparent CardLayout holding the label panel and
         * the progress bar; only one card is visible at a time.
         */
        private JPanel getNorthPanel() {
            if (northPanel == null) {
                northPanel = new JPanel();
                final CardLayout cl = new CardLayout();
                northPanel.setLayout(cl);
                northPanel.setOpaque(false);
                northPanel.add(getLabelPanel(), COMPONENT_LABEL);
                northPanel.add(getProgressBar(), COMPONENT_PROGRESSBAR);
                northPanel.setBorder(null);
            }
            return northPanel;
        }

        /**
         * Lazily builds the root panel: caption area at north, molecule at centre, toolbar at
         * south. It is the same object returned for every cell. Its paint draws blue L-shaped
         * brackets, 2 pixels thick and 20 * zoom pixels long, at all four corners when the focus
         * or selection condition holds.
         */
        protected JPanel getPanel() {
            if (panel == null) {
                panel = new JPanel() {

                        private static final long serialVersionUID = 3923336794931086306L;

                        @Override
                        protected void paintComponent(final Graphics g) {
                            super.paintComponent(g);
                            if ((bracketOnFocus && isFocused()) || (!bracketOnFocus && isSelected())) {
                                final int leftBegin = 0;
                                final int leftEnd = (int)(20 * getZoomFactor());
                                final int rightEnd = getPanel().getWidth() - (int)(20 * getZoomFactor());
                                final int rightBegin = getPanel().getWidth();
                                final int topBegin = 0;
                                final int topEnd = (int)(20 * getZoomFactor());
                                final int bottomBegin = getPanel().getHeight();
                                final int bottomEnd = getPanel().getHeight() - (int)(20 * getZoomFactor());
                                final Graphics2D g2 = (Graphics2D)g.create();
                                g2.setColor(Color.BLUE);
                                g2.fillRect(leftBegin, topBegin, leftEnd, topBegin + 2);
                                g2.fillRect(leftBegin, topBegin, leftBegin + 2, topEnd);
                                g2.fillRect(leftBegin, bottomEnd, leftBegin + 2, bottomBegin);
                                g2.fillRect(leftBegin, bottomBegin - 2, leftEnd, bottomBegin);

                                g2.fillRect(rightEnd, topBegin, rightBegin, topBegin + 2);
                                g2.fillRect(rightBegin - 2, topBegin, rightBegin, topEnd);
                                g2.fillRect(rightEnd, bottomBegin - 2, rightBegin, bottomBegin);
                                g2.fillRect(rightBegin - 2, bottomEnd, rightBegin, bottomBegin);
                                g2.dispose();
                            }
                        }

                    };
                panel.setLayout(new BorderLayout());
                // Placeholder border only; getTreeCellRendererComponent replaces it on every
                // render.
                panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                // Non-opaque, so the tree's own background shows around and through the cell.
                panel.setOpaque(false);
                panel.add(getNorthPanel(), BorderLayout.NORTH);
                panel.add(getMoleculePanel(), BorderLayout.CENTER);
                panel.add(getToolPanel(), BorderLayout.SOUTH);
            }
            return panel;
        }

        /**
         * Lazily builds the centre panel. When caption and border are both shown, it paints a
         * strip in the node colour along its top, or a dashed grey line for excluded nodes. It
         * then draws the molecule. When the caption is hidden and the node is loading, it also
         * paints the progress bar here, because the caption area holding the real bar is hidden in
         * that layout.
         */
        protected JPanel getMoleculePanel() {
            if (moleculePanel == null) {
                moleculePanel = new JPanel() {

                        private static final long serialVersionUID = -7549502558243732264L;

                        @Override
                        protected void paintComponent(final Graphics g) {
                            super.paintComponent(g);
                            if (isShowNodeCaption() && isShowBorder()) {
                                final Graphics2D g2 = (Graphics2D)g.create();
                                g2.setColor(getNodeColor(getNode()));
                                if (isExcluded()) {
                                    g2.setColor(Color.LIGHT_GRAY);
                                    g2.setStroke(AlchemistGraphicsUtilities.DASHED_STROKE);
                                    int x = isSelected() ? -2 : -2;
                                    int y = 0;
                                    int width = (int)(DEFAULT_WIDTH * getZoomFactor());
                                    int height = isSelected() ? 2 : 2;
                                    int thickness = 2;
                                    for (int i = 0; i < thickness; i++ ) {
                                        g2.drawLine(x, y + i, x + width - 1, y + i);
                                        g2.drawLine(x + i, y, x + i, y + height - 1);
                                        g2.drawLine(x, y + height - i - 1, x + width, y + height - i - 1);
                                        g2.drawLine(x + width - i - 1, y, x + width - i - 1, y + height - 1);
                                    }
                                } else {
                                    g2.fillRect(0, 0, (int)(DEFAULT_WIDTH * getZoomFactor()), isSelected() ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH);
                                }
                                g2.dispose();
                            }
                            if (isShowMolecule() && (getMolecule() != null)) {
                                final Graphics g2 = g.create();
                                // Offset by 2 pixels and drawn in a square 4 pixels smaller than
                                // the zoomed default width, so 96 by 96 at zoom 1.
                                g2.translate(2, 2);

                                // Explicit display options are used only when both have been set
                                // away from their sentinels; otherwise the painter's defaults
                                // apply.
                                if ((dispOpts != -2) && (dispOptsExt != -1)) {
                                    AlchemistMoleculePainter.drawMolecule(getMolecule(), g2, (int)(DEFAULT_WIDTH * getZoomFactor() - 4), (int)(DEFAULT_WIDTH * getZoomFactor() - 4), dispOpts, dispOptsExt);
                                } else {
                                    AlchemistMoleculePainter.drawMolecule(getMolecule(), g2, (int)(DEFAULT_WIDTH * getZoomFactor() - 4), (int)(DEFAULT_WIDTH * getZoomFactor() - 4));
                                }
                                g2.dispose();
                            }

                            if (!isShowNodeCaption() && (getNode() != null) && getNode().isLoading()) {
                                final Graphics2D g2 = (Graphics2D)g.create();
                                // Reuses the value, text and colours already stored on the
                                // progress bar during configuration; the bar height comes from the
                                // progress bar's preferred size.
                                progressPainter(g2, (int)getMoleculePanel().getPreferredSize().getWidth(),
                                        (int)getProgressBar().getPreferredSize().getHeight(),
                                        getProgressBar().getValue() > 0 && getProgressBar().getMaximum() > 0
                                        ? (int)(getWidth() * ((float)getProgressBar().getValue() / (float)getProgressBar().getMaximum() ))
                                        : 0,
                                        getProgressBar().isStringPainted()
                                        ? getProgressBar().getString()
                                        : null,
                                        getProgressBar().getBackground(),
                                        getProgressBar().getForeground(),
                                        getProgressBar().getFont(), getZoomFactor());
                                g2.dispose();
                            }
                        }

                    };
                moleculePanel.setOpaque(false);
                moleculePanel.setBorder(null);

            }
            return moleculePanel;
        }

        /**
         * Switches the caption area to the card registered under the given name: COMPONENT_LABEL
         * or COMPONENT_PROGRESSBAR.
         */
        private void setComponentVisible(final String component) {
            ((CardLayout)getNorthPanel().getLayout()).show(getNorthPanel(), component);
        }

        /**
         * Returns true only when the property is a Boolean holding true; a missing or differently
         * typed property counts as false.
         */
        private static boolean getBooleanProperty(final JTree tree, final String propertyKey) {
            final Object prop = tree.getClientProperty(propertyKey);
            if (prop != null) {
                if (prop instanceof Boolean) {
                    final Boolean bprop = (Boolean)prop;
                    return bprop.booleanValue();
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Configures the shared panel for one cell. It copies the tree properties and the node
         * into fields, sets the border, picks one of four layouts from the molecule and caption
         * switches, and optionally adds the toolbar. Then it either shows loading progress or
         * renders the caption image. The order matters: node, selection, mode and limits must be
         * stored before getNodeColor and getFullTextLabelImage read them.
         */
        @Override
        public Component getTreeCellRendererComponent(final JTree tree, final Object value,
                                                      final boolean selected, final boolean expanded, final boolean leaf,
                                                      final int row, final boolean hasFocus) {
            // Cleared first, so a value that is not an AlchemistTreeNode leaves node null instead
            // of keeping the previous cell's node.
            setNode(null);
            setSelected(selected);
            setFocused(hasFocus);
            // The "zoomFactor" property must be a Float or absent; any other type makes the cast
            // throw ClassCastException.
            final Float zoom = (Float)tree.getClientProperty("zoomFactor");
            setZoomFactor((zoom == null) ? 1.0f : zoom.floatValue());
            setShowMolecule(getBooleanProperty(tree, "moleculeVisible"));
            setShowNodeCaption(getBooleanProperty(tree, "nodeCaptionVisible"));
            final boolean showToolPanel = getBooleanProperty(tree, "statusbarVisible");
            setShowBorder(getBooleanProperty(tree, "nodeBorderVisible"));
            colorMode = (AlchemistTreeView.BorderType)tree.getClientProperty("AlchemistTreeView_BorderType");
            bracketOnFocus = getBooleanProperty(tree, "bracketOnFocus");
            // Same cast rule for both limits. Here a missing limit becomes 0.1 or 10, unlike the 0
            // and 1 fallbacks in the static getNodeColor.
            final Float minimum = (Float)tree.getClientProperty("AlchemistTreeView_MinorMetaboliteLimit");
            final Float maximum = (Float)tree.getClientProperty("AlchemistTreeView_MajorMetaboliteLimit");
            minimumRange = (minimum == null) ? 0.1f : minimum.floatValue();
            maximumRange = (maximum == null) ? 10f : maximum.floatValue();

            if (value instanceof AlchemistTreeNode) {
                setNode((AlchemistTreeNode)value);
            }

            if (getNode() != null) {
                setExcluded(getNode().isExcluded());
            }

            // Keeps the progress bar background equal to the tree's, which also drives the XOR
            // text colouring in progressPainter.
            getProgressBar().setBackground(tree.getBackground());

            // Each case wraps a 2-pixel empty margin around an inner border. With borders shown,
            // the colour comes from the node, or red or black when the mode is NONE. With borders
            // hidden, a line in the tree background colour keeps the cell size unchanged. Excluded
            // nodes always get a 2-pixel dashed border.
            if (isShowBorder()) {
                if (colorMode != AlchemistTreeView.BorderType.NONE) {
                    getPanel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
                                                                            isExcluded() ? new AlchemistDashedBorder(Color.LIGHT_GRAY, 2 ) : BorderFactory.createLineBorder(getNodeColor(getNode()), selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH)));
                } else {
                    getPanel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
                                                                            isExcluded() ? new AlchemistDashedBorder(Color.LIGHT_GRAY, 2 ) : BorderFactory.createLineBorder(selected ? Color.RED : Color.BLACK, DEFAULT_BORDER_WIDTH)));

                }
            } else {
                getPanel().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
                                                                        isExcluded() ? new AlchemistDashedBorder(tree.getBackground(), 2) : BorderFactory.createLineBorder(tree.getBackground(), selected ? SELECTED_BORDER_WIDTH : DEFAULT_BORDER_WIDTH)));
            }

            // Four layouts follow from the molecule and caption switches. At zoom 1 the panel's
            // preferred size is 108 by 28 with neither or caption only, 108 by 108 with molecule
            // only, and 108 by 128 with both.
            if (!isShowMolecule() && !isShowNodeCaption()) {

                getPanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH), (int)(LABEL_HEIGHT * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH)));
                getNorthPanel().setVisible(false);
                getMoleculePanel().setVisible(false);
            } else if (isShowMolecule() && !isShowNodeCaption()) {
                if (getNode() != null) {
                    setMolecule(getNode().getMolecule());
                }
                getMoleculePanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * getZoomFactor() + DEFAULT_BORDER_WIDTH * 2), (int)(IMAGE_HEIGHT * getZoomFactor() + DEFAULT_BORDER_WIDTH * 2)));
                // The light-grey background is set only for selected cells and is not reset for
                // later unselected ones.
                if (selected) {
                    getMoleculePanel().setBackground(Color.LIGHT_GRAY);
                }
                getPanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH), (int)(IMAGE_HEIGHT * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH)));
                getMoleculePanel().setVisible(true);
                getNorthPanel().setVisible(false);
            } else if (!isShowMolecule() && isShowNodeCaption()) {
                getPanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH), (int)(LABEL_HEIGHT * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH)));
                getMoleculePanel().setVisible(false);
                getNorthPanel().setVisible(true);
            } else {
                // This branch reads the molecule without a null check, so it requires the value to
                // be an AlchemistTreeNode.
                setMolecule(getNode().getMolecule());
                getMoleculePanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * getZoomFactor() + DEFAULT_BORDER_WIDTH * 2), (int)(IMAGE_HEIGHT * getZoomFactor() + DEFAULT_BORDER_WIDTH * 2)));
                if (selected) {
                    getMoleculePanel().setBackground(Color.LIGHT_GRAY);
                }
                getPanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH), (int)((IMAGE_HEIGHT + LABEL_HEIGHT) * getZoomFactor() + 4 * DEFAULT_BORDER_WIDTH )));
                getMoleculePanel().setVisible(true);
                getNorthPanel().setVisible(true);
            }

            // Enlarges the panel's current preferred height by the zoomed toolbar height, for
            // example 16 more pixels at zoom 1.
            if (showToolPanel) {
                final Dimension dim = getPanel().getPreferredSize();
                dim.height += (int)(TOOL_HEIGHT * getZoomFactor());
                getPanel().setPreferredSize(dim);
                getToolPanel().setVisible(true);
            } else {
                getToolPanel().setVisible(false);
            }

            // Fixes the caption area at the zoomed label height, which both cards share.
            getNorthPanel().setPreferredSize(new Dimension((int)(DEFAULT_WIDTH * getZoomFactor() + DEFAULT_BORDER_WIDTH * 2), (int)(LABEL_HEIGHT * getZoomFactor())));

            // Nothing here runs for a null node, so the label image and the visible card stay as
            // they were for the previous cell.
            if (getNode() != null) {
                if (getNode().isLoading()) {
                    getProgressBar().setValue(getNode().getLoadPercentage());
                    // Builds the text from the bar's completion fraction, so a load percentage of
                    // 50 on the 0 to 100 bar gives "Loading: 50%".
                    getProgressBar().setString("Loading: " + (int)(getProgressBar().getPercentComplete() * 100) + "%");
                    setComponentVisible(COMPONENT_PROGRESSBAR);
                } else {
                    // Renders with truncation enabled, so long captions fit the default cell
                    // width.
                    setLabelImage(getFullTextLabelImage(getNode(), tree, getZoomFactor(), selected, true));
                    setComponentVisible(COMPONENT_LABEL);
                }
            }
            return getPanel();
        }

        /**
         * Scale factor for every size and drawing in this class; set from the tree's "zoomFactor"
         * property on each render.
         */
        protected void setZoomFactor(final float zoomFactor) {
            this.zoomFactor = zoomFactor;
        }

        protected float getZoomFactor() {
            return zoomFactor;
        }

        public void setSelected(final boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Assigned during configuration and read by the label panel's paint; a null image makes
         * that panel draw nothing.
         */
        public void setLabelImage(final BufferedImage labelImage) {
            this.labelImage = labelImage;
        }

        public BufferedImage getLabelImage() {
            return labelImage;
        }

        /**
         * Node read by the painting callbacks; it holds the most recently configured cell's node,
         * or null for a value of another type.
         */
        public void setNode(final AlchemistTreeNode node) {
            this.node = node;
        }

        public AlchemistTreeNode getNode() {
            return node;
        }

        public void setShowNodeCaption(final boolean showNodeCaption) {
            this.showNodeCaption = showNodeCaption;
        }

        public boolean isShowNodeCaption() {
            return showNodeCaption;
        }

        public void setShowBorder(final boolean showBorder) {
            this.showBorder = showBorder;
        }

        public boolean isShowBorder() {
            return showBorder;
        }

        /**
         * Drives the dashed light-grey styling in the border and the molecule strip.
         */
        public void setExcluded(final boolean isExcluded) {
            this.isExcluded = isExcluded;
        }

        public boolean isExcluded() {
            return isExcluded;
        }

        public void setShowMolecule(final boolean showMolecule) {
            this.showMolecule = showMolecule;
        }

        public boolean isShowMolecule() {
            return showMolecule;
        }

        /**
         * Only drawn when the molecule is visible and non-null.
         */
        public void setMolecule(final Molecule molecule) {
            this.molecule = molecule;
        }

        public Molecule getMolecule() {
            return molecule;
        }

        public int getDispOpts() {
            return dispOpts;
        }

        public int getDispOptsExt() {
            return dispOptsExt;
        }

        /**
         * @param opt the display options to set; see beldetia.struc.Molecule.
         * The value -2 means that the display options are not taken into consideration.
         */
        public void setDispOpts(final int opt) {
            dispOpts = opt;
        }

        /**
         * @param opt the extended display options to set; see beldetia.struc.Molecule.
         * The value -1 means that the display options are not taken into consideration.
         */
        public void setDispOptsExt(final int opt) {
            dispOptsExt  = opt;
        }

        /**
         * Set from the hasFocus argument; the root panel checks it when bracketOnFocus is enabled.
         */
        public boolean isFocused() {
            return focused;
        }

        public void setFocused(final boolean focused) {
            this.focused = focused;
        }
}
