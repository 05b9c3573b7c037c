// Example host application's domain model: a person.
package example.crm;

import java.time.LocalDate;

import javax.persistence.Entity;

@Entity
public class Person extends Party {
	LocalDate birthDate;
}
