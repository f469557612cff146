// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.grid.esm;

public class ElasticScaleHandlerContext {
}
