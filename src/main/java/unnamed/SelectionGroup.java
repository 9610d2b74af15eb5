package unnamed;

import java.util.Hashtable;

/**
 * Shows one child at a time. Navigation goes by child index, by -1 (next) or -2 (previous), or by
 * a tag prefix.
 */
public final class SelectionGroup extends BaseWidget
{
	/**
	 * Maps a child index (Integer) to the descendant of that child last passed to navigate while
	 * it was visible, so focus can return there.
	 */
	private Hashtable indexMap = new Hashtable();
	/**
	 * Holds two kinds of entries: child tag to command, and this group itself to the tag of a
	 * child whose command was deferred by runTagCommand.
	 */
	private Hashtable tagCommands;
	private String beforeFirstUrl;
	private String afterLastUrl;
	private String prevTag;
	private String nextTag;


	public SelectionGroup() {
		super("u");
	}

	public final void bindTag( final BaseWidget widget, final String command ) {
		if( tagCommands == null ) {
			tagCommands = new Hashtable();
		}
		tagCommands.put( widget.tag, command );
	}

	public final boolean setAttribute( final String name, final String value ) {
		if( "g".equals( name ) ) {
			// Any index goes to navigate, so -1 and -2 here mean next and previous.
			navigate( null, Integer.parseInt( value ), null );
		} else if( "j".equals( name ) ) {
			nextTag = value;
		} else if( "k".equals( name ) ) {
			prevTag = value;
		} else if( "l".equals( name ) ) {
			afterLastUrl = value;
		} else if( "m".equals( name ) ) {
			beforeFirstUrl = value;
		} else return super.setAttribute( name, value );

		return true;
	}

	public final void select( final BaseWidget selected ) {
		BaseWidget hidden = null;
		// Finds the last visible child other than the one being selected.
		for( BaseWidget sibling = getFirstChild(); sibling != null; sibling = sibling.nextSibling ) {
			if( sibling != selected && sibling.isVisible() ) {
				hidden = sibling;
			}
		}
		if( selected != hidden ) {
			if( hidden != null ) {
				hidden.setVisible( false );
			}
			selected.setVisible( true );
			runTagCommand( selected );
		}
	}

	protected final void refresh() {
		super.refresh();
		if( tagCommands != null ) {
			// Takes the deferred entry once, so the command runs on only one refresh.
			final Object deferredTag = tagCommands.remove( this );
			if( deferredTag != null ) {
				DelimitedTokenizer.execute( tagCommands.get( deferredTag ), findByTag( deferredTag ) );
			}
		}
	}

	// Runs the command bound to the child's tag now, or defers it to the next refresh while this group has no width.
	void runTagCommand( final BaseWidget child ) {
		if( child.tag == null || tagCommands == null ) {
			return;
		}

		final Object command = tagCommands.get( child.tag );
		if( command == null ) {
			return;
		}

		if( getWidth() != 0 ) {
			DelimitedTokenizer.execute( command, child );
		} else {
			tagCommands.put( this, child.tag );
		}
	}

	public final void navigate( final BaseWidget origin, int index, final String prefix ) {
		// A running ScrollAnimation holds this counter above zero, so navigation is ignored until
		// the slide ends.
		if( runningAnimations > 0 ) {
			return;
		}

		int visibleIndex = 0;
		BaseWidget visibleChild = null;
		BaseWidget focusTarget = null;

		// Determine the visible child and the requested target.
		BaseWidget child = getFirstChild();
		for( int curIndex = 0; child != null; child = child.nextSibling, curIndex++ ) {
			if( child.isVisible() ) {
				visibleChild = child;
				visibleIndex = curIndex;

				// Remembers origin under this index only when the visible child is origin or one of
				// its ancestors.
				for( BaseWidget ancestor = origin; ancestor != null; ancestor = ancestor.parent ) {
					if( ancestor == child ) {
						indexMap.put( new Integer( curIndex ), origin );
						break;
					}
				}
			}
			final Object childTag = child.tag;

			// A prefix match wins over an index match. When prefix is given, origin must not be
			// null.
			if( prefix != null && ( prefix + origin.tag ).equals( childTag ) ) {
				focusTarget = child;
			}
			if( focusTarget == null && index == curIndex ) {
				focusTarget = child;
			}
		}

		final AppController context = AppController.getInstance();

		// Stepping back or forward needs a visible child; index becomes the real target index.
		if( index == -2 ) {
			index = visibleIndex - 1;
			final BaseWidget sibling = visibleChild.prevSibling;

			focusTarget = sibling;
			// Past the first child, beforeFirstUrl is dispatched once instead. Both edge urls and the
			// remembered items are cleared.
			if( sibling == null && beforeFirstUrl != null ) {
				final String url = beforeFirstUrl;
				beforeFirstUrl = null;
				afterLastUrl = null;
				indexMap.clear();
				context.getDispatcher().sendRequest( context.resolveUrl( url ), tag, null );
				return;
			}
		} else if( index == -1 ) {
			final BaseWidget sibling = visibleChild.nextSibling;
			focusTarget = sibling;
			index = visibleIndex + 1;
			if( sibling == null && afterLastUrl != null ) {
				final String url = afterLastUrl;
				beforeFirstUrl = null;
				afterLastUrl = null;
				indexMap.clear();
				context.getDispatcher().sendRequest( context.resolveUrl( url ), tag, null );
				return;
			}
		}

		if( focusTarget != null && focusTarget != visibleChild ) {
			if( visibleChild != null ) {
				final int w = getInnerWidth();

				// Slides only with effects on, a positive inner width and a CellConstraints extra
				// on the visible child; otherwise the swap is immediate.
				if( AppController.effectsOn && w > 0 && visibleChild.getExtra() instanceof CellConstraints ) {
					final BaseWidget incoming = focusTarget;
					final BaseWidget outgoing = visibleChild;

					// Forward moves start the incoming child one width to the right, backward
					// moves one width to the left. For example, w = 240 gives +240 or -240.
					incoming.setOffsetX( visibleIndex < index ? w : -w );
					outgoing.setOffsetX( 0 );
					runningAnimations++;
					System.out.println( "Set Visble" );
					debug = true;
					incoming.setVisible( true );
					Scheduler.instance.addTask( new ScrollAnimation( this, incoming, outgoing, w ) );
				} else {
					visibleChild.setVisible( false );
					focusTarget.setVisible( true );
					runTagCommand( focusTarget );
				}

			} else {
				focusTarget.setVisible( true );
				runTagCommand( focusTarget );
			}

			Object ref = indexMap.get( new Integer( index ) );

			// With both arrow tags set, only the arrow items are updated; focus does not move into
			// the new child.
			if( nextTag != null && prevTag != null ) {
				final boolean hasNext = focusTarget != null && focusTarget.nextSibling != null;
				final boolean hasPrev = focusTarget != null && focusTarget.prevSibling != null;

				final Item nextItem = (Item) AppController.findItem( nextTag );
				nextItem.setFocused( hasNext );
				final Item prevItem = (Item) AppController.findItem( prevTag );
				prevItem.setFocused( hasPrev );

				// Only a previous sibling is left, so the item named by prevTag takes focus.
				if( !hasNext && hasPrev ) {
					prevItem.requestFocus( false );
				}

				if( !hasPrev && hasNext ) {
					nextItem.requestFocus( false );
				}

				return;
			}

			// Without a remembered item, fall back to the first focus target inside the new selection.
			if( ref == null ) {
				ref = focusTarget.findFocusTarget( Alignment.STRETCH_TOP, focusTarget, true, false, true, false, false );
			}

			// Skip scroll arrows and widgets that cannot be selected.
			while( ref instanceof ScrollArrow || ( ref != null && !(((BaseWidget) ref).isSelectable()) ) ) {
				final BaseWidget widget = (BaseWidget) ref;
				ref = widget.findFocusTarget( Alignment.STRETCH_TOP, focusTarget, true, false, !widget.isSelectable(), ref instanceof ScrollArrow, false );
			}

			if( ref != null ) {
				((BaseWidget) ref).requestFocus( false );
			}
		}
	}
}
