// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout): marks a component
// wrapper that sits in the footer position.
package com.scwang.smartrefresh.layout.marker;

public interface FooterMarker {
}
