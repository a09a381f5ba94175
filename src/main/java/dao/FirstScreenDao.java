package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.velsatro.db.model.FirstScreen;

/**
 * Rows of the rpa database's first_screen table (RpaDatabase).
 */
@Dao
public interface FirstScreenDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FirstScreen item);

    @Query("DELETE FROM first_screen")
    void deleteAll();
}
