package unnamed;

/**
 * Scores a rule's selector chain against the widget and its ancestors; 0 means no match. Weights
 * keep hit kinds apart: tag 1000000, class 10000, name 100, getName 1, each style-name hit
 * 100000000.
 */
final class MatchScorer implements Scorer {

  private final BaseWidget scope;

  MatchScorer(BaseWidget widget) {
    scope = widget;
  }

  public final int score(Object obj) {
    Selector sel = ((Attributes) obj).selector;
    int score = 0;
    for (BaseWidget node = scope; sel != null;) {
      boolean matched = false;
      for (; node != null && !matched; node = node.parent) {
        // The style names are those of the widget this selector part is tried on.
        String styles[] = node.getStyleNames();
        if (sel.hasTag && sel.tag.equals(node.tag)) {
          matched = true;
          score += 1000000;
        }
        if (!matched && sel.hasStyleClass && sel.styleClass.equals(node.styleClass)) {
          matched = true;
          score += 10000;
        }
        if (sel.hasName) {
          if (!matched && sel.name.equals(node.name)) {
            matched = true;
            score += 100;
          }
          if (!matched && sel.name.equals(node.getName())) {
            matched = true;
            score++;
          }
        }
        if (!matched && score == 0) {
          return 0;
        }
        if (sel.hasStyleNames && styles != null) {
          int j = styles.length - 1;
          while (j >= 0) {
            int i = sel.styleNames.length - 1;
            do {
              if (i < 0) {
                break;
              }
              if (styles[j].equals(sel.styleNames[i])) {
                matched = true;
                score += 100000000;
              }
              i--;
            }
            while (true);
            j--;
          }
          
        }
      }
      sel = sel.parent;
      // Fails when selector parts remain but the ancestors are used up, or when this part matched
      // nothing.
      if (node == null && sel != null || !matched) {
        return 0;
      }
    }
    return score;
  }

}
