package com.my.target;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad networks that may fill a slot, in order; a network of the ad server's own carries its ad.
 */
public class MediationAd {
    private final List<Network> networks = new ArrayList<>();

    public static final class Network {
        public final String name;
        public final Ad ad;

        Network(String name, Ad ad) {
            this.name = name;
            this.ad = ad;
        }
    }

    void addNetwork(String name, Ad ad) {
        networks.add(new Network(name, ad));
    }

    public List<Network> getNetworks() {
        return networks;
    }

    public boolean isUsable() {
        return !networks.isEmpty();
    }
}
