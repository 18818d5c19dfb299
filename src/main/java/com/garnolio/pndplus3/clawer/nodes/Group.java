/*
 * Five plain group values, A through E.
 */
package com.garnolio.pndplus3.clawer.nodes;

public enum Group{
	A, B, C, D, E;
}
