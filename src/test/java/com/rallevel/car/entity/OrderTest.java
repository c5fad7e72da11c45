package com.rallevel.car.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OrderTest {
	private final Order o = new Order();

	/** State texts at each band's edges; 8 to 10 have none. */
	@Test
	public void stateTexts() {
		String[] want = { "等待司机接单中", "等待司机接单中", "等待付款", "等待付款", "进行中", "进行中", "进行中", "已完成", "", "", "", "已取消", "已取消" };
		for (int s = 0; s < want.length; s++)
			assertEquals("state " + s, want[s], o.getStateString(s));
	}

	/** Order type texts 0 to 5; an unknown type has none. */
	@Test
	public void typeTexts() {
		String[] want = { "预约用车", "马上用车", "每日用车", "限行日用车", "接机", " 送机", "" };
		for (int t = 0; t < want.length; t++)
			assertEquals("type " + t, want[t].trim(), o.getOrderString(t).trim());
	}
}
