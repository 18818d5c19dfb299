/*
 * Collects the item elements directly under the root, with no wrapper element, into a list of Item
 * objects.
 */
package com.garnolio.pndplus3.clawer.nodes.zap;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ZapRoot
{
	@ElementList(inline = true, required = false)
	public List<Item> items;

	@Override
	public String toString()
	{
		return "ZapRoot ["
				+ "items=" + items + "]";
	}
}
