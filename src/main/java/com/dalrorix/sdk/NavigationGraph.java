/*
 * Builds one edge array per coordinate, indexed by the coordinate's index. Each array first holds
 * edges to that coordinate's own neighbors. It then holds edges between every pair of non-null
 * coordinates that share a vortex, added in both directions. The second constructor wraps arrays
 * that were built elsewhere.
 */
package com.dalrorix.sdk;

class NavigationGraph {
	final Edge[][] edges;

	NavigationGraph(Coordinate[] coordinates, Vortex[] vortices) {
		final int coordinateCount = coordinates.length;
		edges = new Edge[coordinateCount][];
		// Next free slot per coordinate, so vortex edges are appended after its neighbor edges.
		int[] edgesIndex = new int[coordinateCount];
		for (Coordinate coordinate : coordinates) {
			edges[coordinate.index] = new Edge[coordinate.edgeAmount];
			final int length = coordinate.coordinateIndices.length;
			final Coordinate[] neighborCoordinates = coordinate.getCoordinates();
			for (int i = 0; i < length; ++i) {
				final Coordinate neighbor = neighborCoordinates[i];
				edges[coordinate.index][i] = new Edge(coordinate, neighbor);
			}
			edgesIndex[coordinate.index] = length;
		}

		for (Vortex vortex : vortices) {
			Coordinate[] vortexCoordinates = vortex.coordinates;
			for (int i = 0; i < vortexCoordinates.length - 1; ++i) {
				Coordinate coordinateA = vortexCoordinates[i];
				if (coordinateA == null)
					continue;
				for (int j = i + 1; j < vortexCoordinates.length; ++j) {
					Coordinate coordinateB = vortexCoordinates[j];
					if (coordinateB == null)
						continue;
					// Each coordinate's edgeAmount must also count its vortex partners, or this
					// write throws. For example, a vortex with three coordinates forms three
					// pairs, which gives each coordinate two more edges.
					edges[coordinateA.index][edgesIndex[coordinateA.index]] = new Edge(coordinateA, coordinateB, vortex);
					edgesIndex[coordinateA.index] += 1;
					edges[coordinateB.index][edgesIndex[coordinateB.index]] = new Edge(coordinateB, coordinateA, vortex);
					edgesIndex[coordinateB.index] += 1;
				}
			}
		}
	}

	NavigationGraph(Edge[][] edges) {
		this.edges = edges;
	}

	Edge[] getEdges(Coordinate coordinate) {
		return edges[coordinate.index];
	}
}
