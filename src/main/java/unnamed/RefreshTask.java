/*
 * Handles one periodic pass for a canvas and turns binary style records into attribute objects. On
 * each pass, `isExpired` runs any pending paint and applies a resize. If the canvas is active and
 * ready, it empties the queued key and pointer events into the current UI controller and asks for
 * repaints. It then forces a refresh, or releases the image cache on low memory or when its timer
 * is due. The static readers take pairs of a type byte and a string index until they reach a zero
 * byte. Each value is parsed by a type-specific helper and reused through a cache vector of name,
 * value and attribute triples.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

public class RefreshTask implements Expirable {
    /**
     * Canvas whose flags, queues and display holder every pass reads; set once in the constructor.
     */
    private AppCanvas owner;
    /**
     * Wall-clock time in milliseconds after which the next pass releases the image cache; 180000
     * ms is three minutes.
     */
    private long nextCacheReleaseTime;
    
    RefreshTask(AppCanvas owner) {
        this.owner = owner;
        // The first timed cache release can happen no earlier than three minutes after
        // construction.
        nextCacheReleaseTime = System.currentTimeMillis() + 180000;
    }
    
    /**
     * Always returns false. The paint and resize steps run on every call, even when the canvas is
     * inactive or not ready.
     */
    public final boolean isExpired() {
        // First the paint the display waits for, so it never runs beside a change to the tree.
        AppCanvas.paintPending(owner);
        if(AppCanvas.isResized(owner)) {
            // The canvas is resized to the current surface width and height, read at this moment.
            AppCanvas.resize(owner, AppCanvas.getSurfaceWidth(owner), AppCanvas.getSurfaceHeight(owner));
        }
        
        // When the canvas is inactive or not ready, queued events stay in their vectors untouched
        // until a later pass.
        if(AppCanvas.isActive(owner) && owner.ready) {
            // While suspended, input and display-refresh handling are skipped, but the forced
            // refresh and cache release below still run.
            if(!AppCanvas.isSuspended(owner)) {
                // The unlocked emptiness check avoids taking the lock when nothing is queued. A
                // key added right after the check is handled on the next pass.
                if(!AppCanvas.pendingKeys(owner).isEmpty()) {
                    // Holding the Vector's own monitor blocks its synchronized addElement calls
                    // from other threads until the queue is cleared. Without it, a key added after
                    // the loop but before removeAllElements would be lost.
                    synchronized(AppCanvas.pendingKeys(owner)) {
                        for(int i = 0; i < AppCanvas.pendingKeys(owner).size(); i++) {
                            // Each queued key is an int array: element 0 is narrowed to a byte and
                            // element 1 is passed as is.
                            int[] key = (int[]) AppCanvas.pendingKeys(owner).elementAt(i);
                            // The controller is fetched again for each event. If handling one
                            // event changes it, the following events go to the new controller.
                            UiController uiController = AppCanvas.getDisplayHolder(owner).getUi();
                            // With no controller the event is dropped, though it is still cleared
                            // from the queue below.
                            if((uiController != null) &&
                                    uiController.handleKey((byte) key[0], key[1])) {
                                // A repaint is requested only when the handler reports true.
                                owner.requestRepaint();
                            }
                        }
                        // Every entry is removed, including those dropped for lack of a
                        // controller.
                        AppCanvas.pendingKeys(owner).removeAllElements();
                    }
                }
                
                if(!AppCanvas.pendingPointers(owner).isEmpty()) {
                    synchronized(AppCanvas.pendingPointers(owner)) {
                        for(int i = 0; i < AppCanvas.pendingPointers(owner).size(); i++) {
                            // Each pointer entry holds a type narrowed to a byte plus two int
                            // values, passed on in that order.
                            int[] pointer = (int[]) AppCanvas.pendingPointers(owner).elementAt(i);
                            UiController uiController = AppCanvas.getDisplayHolder(owner).getUi();
                            if((uiController != null) &&
                                    uiController.handlePointer((byte) pointer[0], pointer[1], pointer[2])) {
                                owner.requestRepaint();
                            }
                        }
                        AppCanvas.pendingPointers(owner).removeAllElements();
                    }
                }
                
                if(AppCanvas.hasPendingDisplayRefresh(owner)) {
                    // The flag is cleared before the repaint request, so one pending refresh gives
                    // exactly one request.
                    AppCanvas.clearPendingDisplayRefresh(owner);
                    owner.requestRepaint();
                }
            }
            
            // A forced refresh takes precedence. In that pass the cache is not released, even if
            // low memory is flagged or the timer has passed.
            if(AppCanvas.isForced(owner)) {
                owner.refresh(true);
            } else if(owner.lowMemory || (nextCacheReleaseTime < System.currentTimeMillis())) {
                ImageCache.getInstance().release(false);
                // The deadline restarts from now, so a pass at t ms sets it to t + 180000,
                // whichever condition triggered it.
                nextCacheReleaseTime = System.currentTimeMillis() + 180000;
            }
        }

        // Constant false; none of the work above changes the return value.
        return false;
    }
    
    /**
     * Leaves owner null, so isExpired on such an instance would fail on its first canvas access.
     */
    private RefreshTask() {
    }

    /**
     * Wraps a single new Attributes for the selector in a one-element array and fills it from the
     * stream.
     */
    public static Attributes[] readStyles(String selectorText, DataInput in, String[] strings, ImageRef[] images, Vector attributeCache) throws IOException {
        Attributes[] attributesList = new Attributes[1];
        attributesList[0] = new Attributes(new Selector(selectorText));
        readStyleEntries(attributesList, in, strings, images, attributeCache);
        return attributesList;
    }

    /**
     * Reads records of a type byte and a short string index until a zero type byte. Each record
     * becomes one Attribute, added to list 0 and copied into each later list. Requires at least
     * one list; a stream that ends before the zero byte throws an IOException.
     */
    public static void readStyleEntries(Attributes[] attributesList, DataInput in, String[] strings, ImageRef[] images, Vector attributeCache) throws IOException {
        Attribute attribute;
        
        byte attributeType = in.readByte();
        while(attributeType != 0) {
            // The type byte indexes Constants.TYPES directly, so a negative byte or one past the
            // table's end throws an ArrayIndexOutOfBoundsException.
            String attributeName = Constants.TYPES[attributeType];
            // readShort is signed, so indices above 32767 come out negative and fail the array
            // lookup.
            String attributeValue = strings[in.readShort()];
            
            attribute = null;
            
            // See if the attribute has already been constructed
            int cacheSize = attributeCache.size();
            // The cache is a flat vector of triples (name, value, attribute), so i advances three
            // times per iteration.
            for(int i = 0; i < cacheSize;) {
                Object name = attributeCache.elementAt(i++);
                Object value = attributeCache.elementAt(i++);
                Object element = attributeCache.elementAt(i++);
                
                // Identity comparison: a hit needs the same TYPES entry and the same strings-table
                // instance. Equal text held in different String objects is parsed again.
                if((name == attributeName) && (value == attributeValue)) {
                    attribute = (Attribute) element;
                    break;
                }
            }
            
            if(attribute == null) {
                if("c".equals(attributeName))
                    attribute = new Attribute("c", parseColor(attributeValue));
                else if("e".equals(attributeName))
                    attribute = new Attribute("e", parseColor(attributeValue));
                else if("j".equals(attributeName)) { // [top, right, bottom, left]
                    // Border colors in the order top, right, bottom, left; "none" gives a null
                    // array.
                    Integer[] colors;
                    
                    if("none".equals(attributeValue)) {
                        colors = null;
                    } else {
                        DelimitedTokenizer tokenizer = new DelimitedTokenizer(attributeValue);
                        // One token is repeated to all four sides. Two or three tokens throw. With
                        // five or more, only the first four are read.
                        if(tokenizer.countTokens() == 1) {
                            Integer color = parseColor(tokenizer.nextToken());
                            colors = new Integer[] {color, color, color, color};
                        } else if(tokenizer.countTokens() < 4) {
                            throw new IllegalArgumentException(attributeValue);
                        } else {
                            colors = new Integer[] {parseColor(tokenizer.nextToken()), parseColor(tokenizer.nextToken()),
                                    parseColor(tokenizer.nextToken()), parseColor(tokenizer.nextToken())};
                        }
                    }
                    
                    attribute = new Attribute("j", colors);
                } else if("b".equals(attributeName))
                    attribute = new Attribute("b", parseFontStyle(attributeValue));
                else if("q".equals(attributeName))
                    attribute = new Attribute("q", parseInsets(attributeValue));
                else if("r".equals(attributeName))
                    attribute = new Attribute("r", parseInsets(attributeValue));
                else if("s".equals(attributeName))
                    attribute = new Attribute("s", parseInsets(attributeValue));
                else if("w".equals(attributeName))
                    attribute = new Attribute("w", parseDimension(attributeValue));
                else if("t".equals(attributeName))
                    attribute = new Attribute("t", parseDimension(attributeValue));
                else if("x".equals(attributeName))
                    attribute = new Attribute("x", parseAlignment(attributeValue));
                else if("g".equals(attributeName))
                    attribute = new Attribute("g", parseAlignments(attributeValue, 1, "|"));
                else if("m".equals(attributeName))
                    attribute = new Attribute("m", parseAlignments(attributeValue, 1, " \t\n\r\f"));
                else if("k".equals(attributeName))
                    attribute = new Attribute("k", parseImages(attributeValue, 1, "|", images));
                else if("l".equals(attributeName))
                    attribute = new Attribute("l", parseTiledImage(attributeValue, images));
                else if("o".equals(attributeName)) { // layout
                    // Layout object, left null for "none".
                    Object value = null;
                    
                    if(!"none".equals(attributeValue)) {
                        String layoutArg = null;
                        
                        // Forms are tried in order: i, f, a value starting with b, g, then a value
                        // starting with s. The first match wins.
                        if((layoutArg = DelimitedTokenizer.extractArgument("i", attributeValue)) != null) {
                            // Stack layout
                            
                            DelimitedTokenizer tokenizer = new DelimitedTokenizer(layoutArg, ",");
                            // Fewer than two tokens give a default StackLayout. Otherwise the
                            // first token is a focus flag and the second an alignment, where
                            // "none" selects the constructor without an alignment.
                            if(tokenizer.countTokens() >= 2) {
                                boolean acceptsFocus = DelimitedTokenizer.parseTrue(tokenizer.nextToken());
                                Alignment alignment = parseAlignment(tokenizer.nextToken());
                                if(alignment != null) {
                                    value = new StackLayout(acceptsFocus, alignment);
                                } else {
                                    value = new StackLayout(acceptsFocus);
                                }
                            } else {
                                value = new StackLayout();
                            }
                        } else if((layoutArg = DelimitedTokenizer.extractArgument("f", attributeValue)) != null) {
                            // Flow
                            Alignment alignment = parseAlignment(layoutArg);
                            if(alignment != null) {
                                value = new FlowLayout(alignment);
                            } else {
                                value = new FlowLayout();
                            }
                        } else if(attributeValue.startsWith("b")) {
                            // Border
                            value = BorderLayout.INSTANCE;
                        } else if((layoutArg = DelimitedTokenizer.extractArgument("g", attributeValue)) != null) {
                            // Grid
                            
                            DelimitedTokenizer tokenizer = new DelimitedTokenizer(layoutArg, ",");
                            if(tokenizer.countTokens() > 0) {
                                // Only the first token is used, as the uniform cell width; a
                                // non-numeric token throws NumberFormatException.
                                int uniformCellWidth = Integer.parseInt(tokenizer.nextToken().trim());
                                value = new GridLayout(uniformCellWidth);
                            } else {
                                throw new IllegalArgumentException(attributeValue);
                            }
                        } else if(attributeValue.startsWith("s")) {
                            // Table
                            value = TableLayout.INSTANCE;
                        } else {
                            // Unknown layout
                            throw new IllegalArgumentException(attributeValue);
                        }
                    }
                    
                    attribute = new Attribute("o", value);
                } else if("p".equals(attributeName))
                    attribute = new Attribute("p", parseConstraints(attributeValue));
                else if("y".equals(attributeName)) { // image transition
                    // Only a slide argument is accepted; any other non-"none" value throws.
                    ImageTransition imageTransition;
                    
                    if("none".equals(attributeValue)) {
                        imageTransition = null;
                    } else {
                        String transitionArgument;
                        if((transitionArgument = DelimitedTokenizer.extractArgument("slide", attributeValue)) != null) {
                            // A slide argument of "none" gives a null direction passed into the
                            // transition.
                            Alignment slideDirection = parseAlignment(transitionArgument);
                            imageTransition = new ImageTransition(slideDirection);
                        } else {
                            throw new IllegalArgumentException(attributeValue);
                        }
                    }
                    
                    attribute = new Attribute("y", imageTransition);
                }
                
                // The uncopied original is stored, so later cache hits copy from it rather than
                // build anew.
                if(attributeCache != null) {
                    attributeCache.addElement(attributeName);
                    attributeCache.addElement(attributeValue);
                    attributeCache.addElement(attribute);
                }
            } else {
                // On a hit each list receives a fresh copy. Only the list that first built an
                // attribute holds the instance that the cache also keeps.
                attribute = attribute.copy();
            }
            
            // Append the attribute
            
            attributesList[0].add(attribute);
            
            // Copy the attribute to the secondary attribute lists
            for(int i = 1; i < attributesList.length; i++) {
                // Each secondary list gets its own copy, so no two lists share an Attribute
                // instance from this step.
                attributesList[i].add(attribute.copy());
            }
            
            // Reading the next type byte here makes a zero byte end the loop before any string
            // index is read.
            attributeType = in.readByte();
        }
    }

    /**
     * "none" gives null. A leading "#" is read as hex: "#FF8000" gives 0xFF8000, which is
     * 16744448. Other values must match a fixed short name exactly after trimming.
     */
    private static Integer parseColor(String nameOrHex) {
        if("none".equals(nameOrHex)) {
            return null;
        }
        if(nameOrHex != null) {
            nameOrHex = nameOrHex.trim();
            if(nameOrHex.startsWith("#")) {
                // Integer.valueOf with radix 16 throws NumberFormatException for more than seven
                // significant digits above 7FFFFFFF, such as "#FFFFFFFF".
                return Integer.valueOf(nameOrHex.substring(1), 16);
            } else if("r".equals(nameOrHex))
                return Constants.RED;
            else if("g".equals(nameOrHex))
                return Constants.GREEN;
            else if("b".equals(nameOrHex))
                return Constants.BLUE;
            else if("y".equals(nameOrHex))
                return Constants.YELLOW;
            else if("v".equals(nameOrHex))
                return Constants.VIOLET;
            else if("c".equals(nameOrHex))
                return Constants.CYAN;
            else if("wh".equals(nameOrHex))
                return Constants.WHITE;
            else if("bl".equals(nameOrHex))
                return Constants.BLACK;
            else if("c1".equals(nameOrHex))
                return Constants.COLOR1;
            else if("c2".equals(nameOrHex))
                return Constants.COLOR2;
            else if("c3".equals(nameOrHex))
                return Constants.COLOR3;
            else if("c4".equals(nameOrHex))
                return Constants.COLOR4;
        }

        // Reached for null, unknown names and padded forms of "none", since the "none" check runs
        // before trimming.
        throw new IllegalArgumentException(nameOrHex);
    }

    /**
     * Builds a bit set from case-insensitive tokens: b is 1, i is 2, u is 4. "b i" gives 3.
     * Unknown tokens are ignored, and repeats are harmless under OR.
     */
    private static Integer parseFontStyle(String styleList) {
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(styleList);

        int style = 0;
        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().toLowerCase();
            if("b".equals(token))
                style |= 1;
            else if("i".equals(token))
                style |= 2;
            else if("u".equals(token))
                style |= 4;
        }
        
        return new Integer(style);
    }

    /**
     * One value sets all four insets. Four or more use the first four in argument order. Two or
     * three values, or any non-integer, throw.
     */
    private static Insets parseInsets(String insetsList) {
        if("none".equals(insetsList)) {
            return null;
        }
        int[] values;
        if((values = parseIntList(insetsList, 1, " \t\n\r\f")) != null) {
            if(values.length == 1) {
                return new Insets(values[0], values[0], values[0], values[0]);
            } else if(values.length >= 4) {
                return new Insets(values[0], values[1], values[2], values[3]);
            } else {
                throw new IllegalArgumentException(insetsList);
            }
        } else {
            throw new IllegalArgumentException(insetsList);
        }
    }

    /**
     * One value fills both components, and two or more use the first two. Non-integer input
     * throws, because parseIntList returns null.
     */
    private static Spacing parseDimension(String dimensionList) {
        if("none".equals(dimensionList)) {
            return null;
        }
        int[] values;
        if((values = parseIntList(dimensionList, 1, " \t\n\r\f")) != null) {
            if(values.length == 1) {
                return new Spacing(values[0], values[0]);
            } else if(values.length > 0) {
                return new Spacing(values[0], values[1]);
            } else {
                throw new IllegalArgumentException(dimensionList);
            }
        } else {
            throw new IllegalArgumentException(dimensionList);
        }
    }

    /**
     * "none" (exact, before trimming) gives null. Only the first token is read, in lower case, so
     * "TL" maps to TOP_LEFT. Unknown codes throw with the token as message.
     */
    private static Alignment parseAlignment(String alignmentName) {
        if("none".equals(alignmentName)) {
            return null;
        }
        Alignment alignment;

        DelimitedTokenizer delim = new DelimitedTokenizer(alignmentName.trim());
        if(delim.hasMoreTokens()) {
            String token = delim.nextToken().toLowerCase();

            if("tl".equals(token))
                alignment = Alignment.TOP_LEFT;
            else if("tc".equals(token))
                alignment = Alignment.TOP_CENTER;
            else if("tr".equals(token))
                alignment = Alignment.TOP_RIGHT;
            else if("ml".equals(token))
                alignment = Alignment.MIDDLE_LEFT;
            else if("mc".equals(token))
                alignment = Alignment.MIDDLE_CENTER;
            else if("mr".equals(token))
                alignment = Alignment.MIDDLE_RIGHT;
            else if("bl".equals(token))
                alignment = Alignment.BOTTOM_LEFT;
            else if("bc".equals(token))
                alignment = Alignment.BOTTOM_CENTER;
            else if("br".equals(token))
                alignment = Alignment.BOTTOM_RIGHT;
            else if("f".equals(token))
                alignment = Alignment.STRETCH;
            else if("ft".equals(token))
                alignment = Alignment.STRETCH_TOP;
            else if("fl".equals(token))
                alignment = Alignment.STRETCH_LEFT;
            else if("fc".equals(token))
                alignment = Alignment.STRETCH_CENTER;
            else if("fr".equals(token))
                alignment = Alignment.STRETCH_RIGHT;
            else if("fb".equals(token))
                alignment = Alignment.STRETCH_BOTTOM;
            else if("fm".equals(token))
                alignment = Alignment.STRETCH_MIDDLE;
            else
                throw new IllegalArgumentException(token);
        } else {
            // An empty or whitespace-only argument throws here.
            throw new IllegalArgumentException(alignmentName);
        }

        return alignment;
    }

    /**
     * Unlike parseAlignment, a bad token makes the whole result null instead of throwing. Only an
     * empty list throws.
     */
    private static Alignment[] parseAlignments(String alignmentList, int minCount, String delimiters) {
        // A "none" item inside the list gives a null element rather than a null array.
        if("none".equals(alignmentList)) {
            return null;
        }
        DelimitedTokenizer delim = new DelimitedTokenizer(alignmentList, delimiters);
        if(delim.countTokens() > 0) {
            // One slot per token. Since any failure returns early, every slot is set when the
            // array is returned.
            Alignment[] alignments = new Alignment[delim.countTokens()];
            int index = 0;

            while(delim.hasMoreTokens()) {
                try {
                    alignments[index] = parseAlignment(delim.nextToken());
                    index++;
                } catch(Exception e) {
                    return null;
                }
            }

            return alignments;
        } else {
            throw new IllegalArgumentException(alignmentList);
        }
    }

    /**
     * Reads a url argument of comma-separated parts. The first part is a hex index into images, so
     * "a" selects images[10]. Five or more parts add a decimal crop of x, y, width and height.
     */
    private static ImageRef parseImage(String parameterList, ImageRef[] images) {
        if("none".equals(parameterList)) {
            return null;
        } else {
            String url = DelimitedTokenizer.extractArgument("url", parameterList.trim());
            if(url != null) {
                DelimitedTokenizer delim = new DelimitedTokenizer(url, ",");
                int parameterCount = delim.countTokens();
                if(parameterCount > 0) {
                    String index = delim.nextToken();
                    if(parameterCount >= 5) {
                        int x = Integer.parseInt(delim.nextToken());
                        int y = Integer.parseInt(delim.nextToken());
                        int width = Integer.parseInt(delim.nextToken());
                        int height = Integer.parseInt(delim.nextToken());
                        int transform = Sprite.TRANS_NONE;
                        // The transform name is read only when exactly six arguments are given. An
                        // unknown name keeps TRANS_NONE.
                        if(parameterCount == 6) {
                            String transformString = delim.nextToken();

                            if(transformString != null) {
                                if(transformString.equals("m")) transform = Sprite.TRANS_MIRROR;
                                else if(transformString.equals("m_r270")) transform = Sprite.TRANS_MIRROR_ROT270;
                                else if(transformString.equals("m_r180")) transform = Sprite.TRANS_MIRROR_ROT180;
                                else if(transformString.equals("m_r90")) transform = Sprite.TRANS_MIRROR_ROT90;
                                else if(transformString.equals("r270")) transform = Sprite.TRANS_ROT270;
                                else if(transformString.equals("r180")) transform = Sprite.TRANS_ROT180;
                                else if(transformString.equals("r90")) transform = Sprite.TRANS_ROT90; // Default : none
                            }
                        }
                        // With parts index 1a, 0, 0, 16, 16, this returns a new 16 by 16 crop of
                        // images[26] at the origin with no transform.
                        return new ImageRef(images[Integer.parseInt(index, 16)], x, y, width, height, transform);
                    } else {
                        // With one to four parts, the shared images entry itself is returned and
                        // any extra parts are ignored.
                        return images[Integer.parseInt(index, 16)];
                    }
                }
            }

            // Thrown when there is no url argument or it has no parts.
            throw new IllegalArgumentException(parameterList);
        }
    }

    /**
     * Any item that fails makes the whole result null, while an empty list throws.
     */
    private static ImageRef[] parseImages(String parameterList, int minCount, String delimiters, ImageRef[] images) {
        if("none".equals(parameterList)) {
            return null;
        } else {
            DelimitedTokenizer delim = new DelimitedTokenizer(parameterList, delimiters);
            if(delim.countTokens() > 0) {
                ImageRef[] imageRefs = new ImageRef[delim.countTokens()];
                int index = 0;

                while(delim.hasMoreTokens()) {
                    try {
                        imageRefs[index] = parseImage(delim.nextToken(), images);
                        index++;
                    } catch(Exception e) {
                        return null;
                    }
                }

                return imageRefs;
            } else {
                throw new IllegalArgumentException(parameterList);
            }
        }
    }

    /**
     * Builds slices for a framed image: 0 is the top edge, 1 the top-right corner, 2 the right
     * edge, 3 the bottom-right corner, 4 the bottom edge, 5 the bottom-left corner, 6 the left
     * edge and 7 the top-left corner. Two to four tokens give null.
     */
    private static ImageRef[] parseTiledImage(String imageList, ImageRef[] images) {
        if("none".equals(imageList)) {
            return null;
        } else {
            DelimitedTokenizer delim = new DelimitedTokenizer(imageList);
            int listSize = delim.countTokens();

            if(listSize == 1) { // Single image
                ImageRef[] imageRefs = new ImageRef[8];

                // The whole string is parsed as one image, and its reference fills all eight
                // slots.
                ImageRef image = parseImage(imageList, images);
                if(image != null) {
                    for(int i = 0; i < 8; i++) {
                        imageRefs[i] = image;
                    }
                }

                return imageRefs;
            } else if(listSize >= 5) {
                // Eight slices plus one slot per token after the five that name the image and
                // borders. Seven tokens give 10 slots.
                ImageRef[] imageRefs = new ImageRef[listSize + 8 - 5];

                // Failures in this call escape as exceptions. Failures inside the try below make
                // the method return null instead.
                ImageRef image = parseImage(delim.nextToken(), images);
                if(image != null) {
                    try {
                        int w = image.width;
                        int h = image.height;

                        int border[] = new int[4]; // [top, right, bottom, left]
                        for(int i = 0; i < border.length; i++) {
                            border[i] = Integer.parseInt(delim.nextToken().trim());
                        }
                        // Border widths are read in the order top, right, bottom, left.
                        final int top = border[0];
                        final int right = border[1];
                        final int bottom = border[2];
                        final int left = border[3];

                        if(top != 0) {
                            // For a 30 by 30 image with all borders 4, the top edge is the region
                            // (4, 0, 22, 4) and the top-right corner is (26, 0, 4, 4).
                            imageRefs[0] = new ImageRef(image, left, 0, w - left - right, top, Sprite.TRANS_NONE);
                            if(right != 0) {
                                imageRefs[1] = new ImageRef(image, w - right, 0, right, top, Sprite.TRANS_NONE);
                            }
                        }

                        if(right != 0) {
                            // The right edge spans the height between the borders: for 30 high
                            // with borders 4 and 4, this is (26, 4, 4, 22).
                            imageRefs[2] = new ImageRef(image, w - right, top, right, h - top - bottom, Sprite.TRANS_NONE);
                            if(bottom != 0) {
                                imageRefs[3] = new ImageRef(image, w - right, h - bottom, right, bottom, Sprite.TRANS_NONE);
                            }
                        }

                        if(bottom != 0) {
                            // The bottom edge starts h - bottom down and spans w - left - right
                            // wide.
                            imageRefs[4] = new ImageRef(image, left, h - bottom, w - left - right, bottom, Sprite.TRANS_NONE);
                            if(left != 0) {
                                imageRefs[5] = new ImageRef(image, 0, h - bottom, left, bottom, Sprite.TRANS_NONE);
                            }
                        }

                        if(left != 0) {
                            // A zero border leaves its edge slot null. A corner slot is filled
                            // only when both adjoining borders are nonzero.
                            imageRefs[6] = new ImageRef(image, 0, top, left, h - top - bottom, Sprite.TRANS_NONE);
                            if(top != 0) {
                                imageRefs[7] = new ImageRef(image, 0, 0, left, top, Sprite.TRANS_NONE);
                            }
                        }

                        // Slots from 8 onward take the remaining tokens in order, each parsed as a
                        // separate image.
                        for(int i = 8; i < imageRefs.length; i++) {
                            imageRefs[i] = parseImage(delim.nextToken(), images);
                        }

                        return imageRefs;
                    } catch(Exception e) {
                    }
                }
            
                // Reached when a border or extra image fails to parse inside the try.
                return null;
            } else {
                return null;
            }
        }
    }
    
    // Parses either a "bld" anchor or an "sld" alignment with optional fixed-point values
    private static Object parseConstraints(String constraint) {
        // A bld argument maps one exact lower-case letter to an anchor, and any other letter
        // throws. An sld argument gives cell constraints.
        if("none".equals(constraint)) {
            return null;
        }
        String arg;
        if((arg = DelimitedTokenizer.extractArgument("bld", constraint)) != null) {
            if("n".equals(arg))
                return Anchor.NORTH;
            else if("w".equals(arg))
                return Anchor.WEST;
            else if("e".equals(arg))
                return Anchor.EAST;
            else if("s".equals(arg))
                return Anchor.SOUTH;
            else if("c".equals(arg))
                return Anchor.CENTER;
                
            throw new IllegalArgumentException("Invalid bld value : " + arg);
        }
        if((arg = DelimitedTokenizer.extractArgument("sld", constraint)) != null) {
            int commaIndex = arg.indexOf(",");
            // With a comma, the text before it is an alignment and the rest must hold at least two
            // fixed-point values, of which only the first two are used. For "tl,1,2" that gives
            // TOP_LEFT with the values of Fixed.parse for "1" and "2".
            if(commaIndex != -1) {
                try {
                    Alignment align = parseAlignment(arg.substring(0, commaIndex));
                    int[] args = parseFixedList(arg.substring(commaIndex + 1), 2, ",");
                    if(args != null) {
                        return new CellConstraints(align, args[0], args[1]);
                    }
                } catch(Exception e) {
                }
                // Any failure in the alignment or the values, including an exception from
                // parseAlignment, ends here as a plain IllegalArgumentException.
                throw new IllegalArgumentException();
            } else {
                // Without a comma the whole argument is one alignment; "none" passes a null
                // alignment to CellConstraints.
                Alignment align = parseAlignment(arg);
                return new CellConstraints(align);
            }
        }
        
        // Reached when the value has neither a bld nor an sld argument.
        throw new IllegalArgumentException();
    }

    /**
     * Parses trimmed decimal tokens: "4 8" with whitespace delimiters gives [4, 8]. No tokens, or
     * any token that fails to parse, gives null rather than an exception.
     */
    public static int[] parseIntList(String integerList, int minCount, String delimiters) {
        DelimitedTokenizer delim = new DelimitedTokenizer(integerList, delimiters);

        if(delim.countTokens() > 0) {
            int[] integers = new int[delim.countTokens()];
            int index = 0;

            while(delim.hasMoreTokens()) {
                try {
                    integers[index] = Integer.parseInt(delim.nextToken().trim());
                    index++;
                } catch(Exception e) {
                    return null;
                }
            }

            return integers;
        }

        return null;
    }

    /**
     * Like parseIntList but with Fixed.parse, and it needs at least two tokens. One token, none,
     * or any failure gives null.
     */
    public static int[] parseFixedList(String numberList, int minCount, String delimiters) {
        DelimitedTokenizer delim = new DelimitedTokenizer(numberList, delimiters);

        if(delim.countTokens() >= 2) {
            int[] values = new int[delim.countTokens()];
            int index = 0;

            while(delim.hasMoreTokens()) {
                try {
                    values[index] = Fixed.parse(delim.nextToken().trim());
                    index++;
                } catch(Exception e) {
                    return null;
                }
            }

            return values;
        }

        return null;
    }
}
