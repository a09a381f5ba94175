package app.api;

import com.velsatro.rpa.variate.Variate;

import java.util.concurrent.CompletableFuture;

/**
 * Loads and saves the variates of a shortcut, by its service type and id (app.model.VariateManager
 * is its implementation). The steps load and save one variate at a time through the defaults.
 */
public interface VariateProvider {
    CompletableFuture<VariateResult[]> loadVariates(int serviceType, String serviceId, Variate[] variates);

    CompletableFuture<NumberVariateApi[]> loadAsC(int serviceType, String serviceId, Variate[] variates);

    CompletableFuture<StringVariateApi[]> loadAsD(int serviceType, String serviceId, Variate[] variates);

    CompletableFuture<FileVariateApi[]> loadAsB(int serviceType, String serviceId, Variate[] variates);

    CompletableFuture<Variate[]> saveAll(VariateResult[] variates);

    CompletableFuture<Variate[]> saveCArray(NumberVariateApi[] variates);

    CompletableFuture<Variate[]> saveDArray(StringVariateApi[] variates);

    CompletableFuture<Variate[]> saveBArray(FileVariateApi[] variates);

    /** A playback starts: temporary variates live until onStop. */
    void onStart();

    void onStop();

    default CompletableFuture<VariateResult> loadVariate(int serviceType, String serviceId, Variate variate) {
        return loadVariates(serviceType, serviceId, new Variate[]{variate}).thenApply(a -> a[0]);
    }

    default CompletableFuture<VariateResult> resolveVariate(int serviceType, String serviceId, Variate variate) {
        return loadVariate(serviceType, serviceId, variate);
    }

    default CompletableFuture<VariateResult> requestVariateValue(int serviceType, String serviceId, Variate variate) {
        return loadVariate(serviceType, serviceId, variate);
    }

    default CompletableFuture<NumberVariateApi> loadNumberVariate(int serviceType, String serviceId, Variate variate) {
        return loadAsC(serviceType, serviceId, new Variate[]{variate}).thenApply(a -> a[0]);
    }

    default CompletableFuture<NumberVariateApi[]> loadNumberVariates(int serviceType, String serviceId, Variate[] variates) {
        return loadAsC(serviceType, serviceId, variates);
    }

    default CompletableFuture<StringVariateApi> loadStringVariate(int serviceType, String serviceId, Variate variate) {
        return loadAsD(serviceType, serviceId, new Variate[]{variate}).thenApply(a -> a[0]);
    }

    default CompletableFuture<Variate> saveVariate(VariateResult variate) {
        return saveAll(new VariateResult[]{variate}).thenApply(a -> a[0]);
    }

    default CompletableFuture<Variate[]> saveNumberVariate(NumberVariateApi variate) {
        return saveCArray(new NumberVariateApi[]{variate});
    }

    default CompletableFuture<Variate[]> saveStringVariate(StringVariateApi variate) {
        return saveDArray(new StringVariateApi[]{variate});
    }
}
