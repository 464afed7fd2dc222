/*
 * Immutable value holding the five text columns of one catalogue row; the fields are
 * package-private so PlanStore reads them directly when inserting.
 */
package store;

/**
 * One entry of the local catalogue: a data plan, a TV package, a bill or an exam. network is the
 * name that groups entries (network, decoder, biller or exam), code the key the server gives it,
 * plan the name shown to the user.
 */
public class ServicePlan {
    final String type, amount, network, code, plan;

    public ServicePlan(String type, String amount, String network, String code, String plan) {
        this.type = type;
        this.amount = amount;
        this.network = network;
        this.code = code;
        this.plan = plan;
    }
}
