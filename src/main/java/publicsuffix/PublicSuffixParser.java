/*
 * Decodes a compact trie string into a map from domain suffix to REGISTRY or PRIVATE. parseNode
 * reads one reversed label and reverses it back. It keeps the labels of the current path on a
 * deque, which joins into the full name, and recurses into child nodes.
 */
package publicsuffix;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;
import com.google.thirdparty.publicsuffix.PublicSuffixType;

import java.util.Deque;

@GwtCompatible
public final class PublicSuffixParser {

  public static final Joiner JOINER = Joiner.on("");

  public static int parseNode(Deque<CharSequence> domain, CharSequence s, int p,
      ImmutableMap.Builder<String, PublicSuffixType> builder) {
    int initialPosition = p;
    int len = s.length();

    char c = '\0';
    while (p < len) {
      c = s.charAt(p);
      // '&' ends a label that has children but no entry of its own. '!' and ':' add an entry and
      // go on to children. '?' and ',' add an entry and have no children.
      if (c == '&' || c == '?' || c == '!' || c == ':' || c == ',') {
        break;
      }
      ++p;
    }

    // For the input "moc?", this pushes "com", and the '?' then records "com" as REGISTRY with no
    // children.
    domain.push(reverse(s.subSequence(initialPosition, p)));
    if (c == '!' || c == '?' || c == ':' || c == ',') {
      CharSequence key = JOINER.join(domain);
      if (key.length() > 0) {
        // ':' and ',' mark private suffixes and '!' and '?' mark registry ones; an empty joined
        // name is skipped.
        builder.put(key.toString(), (c == ':' || c == ',') ? PublicSuffixType.PRIVATE : PublicSuffixType.REGISTRY);
      }
    }

    ++p;

    if (c != '?' && c != ',') {
      while (p < len) {
        p += parseNode(domain, s, p, builder);
        // After a child returns, a '?' or ',' at the next position closes this node's child list
        // and is consumed.
        if (s.charAt(p) == '?' || s.charAt(p) == ',') {
          ++p; break;
        }
      }
    }

    // Pops this node's label so that siblings see only the shared parent path; the return value is
    // the number of characters consumed.
    domain.pop();
    return p - initialPosition;
  }

  public static ImmutableMap<String, PublicSuffixType> parse(CharSequence s) {

    ImmutableMap.Builder<String, PublicSuffixType> builder = ImmutableMap.builder();
    int p = 0;
    int len = s.length();


    while (p < len) {
      p += parseNode(Queues.<CharSequence>newArrayDeque(), s, p, builder);
    }
    return builder.build();
  }

  public static CharSequence reverse(CharSequence seq) {
    return (new StringBuilder(seq)).reverse();
  }
}
