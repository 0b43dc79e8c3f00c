package com.ixtenix.talkingfriends.vca;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * IDs of the add-ons bought with coins, in the order they were bought.
 */
public class AddOnStock extends LinkedHashSet<String> {

    private static final long serialVersionUID = 1L;

    public AddOnStock() {
    }

    public AddOnStock(String[] ids) {
        super(Arrays.asList(ids));
    }

    public AddOnStock(AddOnStock stock) {
        super(stock);
    }
}
