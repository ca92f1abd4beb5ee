package elastic;

/**
 * A scrollable view that may overscroll by a set distance and reports its scrolling to a
 * ScrollListener.
 */
public interface ElasticView {
    int getMaxOverscrollDistance();

    void setOnScrollListener(ScrollListener scrollListener);
}
