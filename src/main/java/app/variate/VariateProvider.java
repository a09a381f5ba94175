package app.variate;

import com.velsatro.rpa.variate.Variate;

import java.util.concurrent.CompletableFuture;

/**
 * Loads a run's variates by scope and time limit and saves them back (app.model.VariateManager).
 */
public interface VariateProvider {
    CompletableFuture<VariateResult[]> loadVariates(int serviceType, String serviceId, Variate[] variates);

    CompletableFuture<FileVariateApi[]> loadAsB(int serviceType, String serviceId, Variate[] variates);

    CompletableFuture<NumberVariateApi[]> loadAsC(int serviceType, String serviceId, Variate[] variates);

    CompletableFuture<StringVariateApi[]> loadAsD(int serviceType, String serviceId, Variate[] variates);

    CompletableFuture<Variate[]> saveAll(VariateResult[] variates);

    CompletableFuture<Variate[]> saveBArray(FileVariateApi[] variates);

    CompletableFuture<Variate[]> saveCArray(NumberVariateApi[] variates);

    CompletableFuture<Variate[]> saveDArray(StringVariateApi[] variates);

    void onStart();

    void onStop();
}
