/*
 * Holds string tags as a last-in-first-out stack on an ArrayList whose last element is the top.
 */
package com.soltatix.ipcamera.tab;

import java.util.ArrayList;

public class TabStack {
	private ArrayList<String> stack = new ArrayList<String>();

	public boolean isEmpty() {
		return (stack == null || stack.size() == 0);
	}

	public void push(String object) {
		stack.add(object);
	}

	/**
	 * Like peek, throws IndexOutOfBoundsException when the stack is empty.
	 */
	public void pop() {
		int lastIndex = stack.size() - 1;
		stack.remove(lastIndex);
	}

	public String peek() {
		return stack.get(stack.size() - 1);
	}

	public int size() {
		return stack.size();
	}

	/**
	 * Returns the index of the first match counted from the bottom, or -1 when absent.
	 */
	public int getTheSumToPop(String object) {
		return stack.indexOf(object);
	}

	/**
	 * Removes the first occurrence of object and every entry above it. Example: [a, b, c, d] with
	 * "b" becomes [a]; an absent tag leaves the stack unchanged.
	 */
	public void popSome(String object) {
		int index = stack.indexOf(object);
		int lastIndex = stack.size() - 1;
		if (index != -1) {
			while (lastIndex >= index) {
				stack.remove(lastIndex);
				lastIndex--;
			}
		} else {
			return;
		}
	}
}
